/*
 * Looks up the text colour a TextView uses when enabled or disabled. It reads View's non-public
 * ENABLED_STATE_SET by reflection and queries the view's ColorStateList with that state or its
 * negation.
 */
package pl.com.norveno.android.libs.commons.views;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

public class ViewColorHelper {

    public static int determineDisabledColour(TextView view){
        try {
            Field enabledStateSetField = View.class.getDeclaredField("ENABLED_STATE_SET");
            enabledStateSetField.setAccessible(true);
            // For a static field, Field.get ignores its object argument, so passing the Field
            // object itself still returns the shared array.
            int[] ENABLED_STATE_SET = (int[]) enabledStateSetField.get(enabledStateSetField);
            // A negated state id asks for the colour used when the enabled state is absent. Gray
            // is returned if no entry matches.
            return view.getTextColors().getColorForState(new int[] { -ENABLED_STATE_SET[0] }, Color.GRAY);
        } catch (Exception e) {
            e.printStackTrace();
            return Color.GRAY;
        }
    }

    public static int determineEnabledColour(TextView view){
        try {
            Field enabledStateSetField = View.class.getDeclaredField("ENABLED_STATE_SET");
            enabledStateSetField.setAccessible(true);
            int[] ENABLED_STATE_SET = (int[]) enabledStateSetField.get(enabledStateSetField);
            return view.getTextColors().getColorForState(new int[] { ENABLED_STATE_SET[0] }, Color.GRAY);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the disabled lookup, a reflection failure here returns black, while a missing
            // state match still returns gray.
            return Color.BLACK;
        }
    }


}
