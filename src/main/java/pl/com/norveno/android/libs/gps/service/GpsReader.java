package pl.com.norveno.android.libs.gps.service;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;

/**
 * Providing basic services to gather output of the receiver.
 */
public interface GpsReader extends GpsReaderAdapter {
	/**
	 * Id of logical name of component for internal usage.<br>
	 * E.g. "Internal GPS" gets id int_gps (R.string.int_gps)
	 */
    int getNameResId();

	/**
	 * If receiver is within options? That it is more advanced: can connect
	 * device (Bluetooth) or network (NTRIP, Buddy)
	 */
	boolean isAdvancedGps();

	/**
	 * Specifies how the component can be configured.
	 */
    ConfigType getConfigType();

    /**
     * Returns dialog fragment if <code>getConfigType()</code> returns
     * <code>ConfigType.CONFIG_DIALOG</code> otherwise returns
     * <code>null</code>.
     * @param context
     * @param feedback
     * @return dialog or <code>null</code> if configuration is not available
     */
	AppCompatDialogFragment getConfigDialog(Context context, GpsComponentConfigDialogFeedback feedback);
		
	/**
	 * @param context
	 * @return intent to config activity or null if configuration is not available
	 */
	Intent getConfigActivityIntent(Context context);
	
	/**
	 * Specify how component can be configured.
	 * 
	 * @see {@link #getConfigDialog(Context, GpsComponentConfigDialogFeedback) getConfigDialog}
	 * @see {@link #getConfigActivityIntent(Context) getConfigActivityIntent}
	 */
	enum ConfigType {
	    /** Component could not be configured */
        NO_CONFIG,
        /** Component has it's own config dialog. Should be returned by getConfigDialog()*/
        CONFIG_DIALOG,
        /** Component has it's own config activity. Should be returned by getConfigActivityIntent()*/
        CONFIG_ACTIVITY
    }
}
