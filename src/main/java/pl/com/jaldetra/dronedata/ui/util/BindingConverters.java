package pl.com.jaldetra.dronedata.ui.util;

import android.view.View;

import androidx.databinding.BindingConversion;

/** Collection of custom binding converters */
@SuppressWarnings("unused")
public class BindingConverters {
    /** Converts string to View.GONE or View.VISIBLE */
    @BindingConversion
    public static int stringToVisibility(String value){
        // Null and empty strings both collapse the view entirely instead of just hiding it.
        if(value != null && !value.isEmpty()){
            return View.VISIBLE;
        } else {
            return View.GONE;
        }
    }

    /** Converts boolean to View.GONE or View.VISIBLE */
    @BindingConversion
    public static int booleanToVisibility(boolean value){
        if(value){
            return View.VISIBLE;
        } else {
            return View.GONE;
        }
    }
}
