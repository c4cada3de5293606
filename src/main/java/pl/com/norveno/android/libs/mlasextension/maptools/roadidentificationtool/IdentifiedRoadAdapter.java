/*
 * Supplies the shared identified-objects adapter with two road-specific row layouts, one for group
 * rows and one for child rows. The context and feedback go straight to the base constructor.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsAdapter;

/**
 * Special adapter that knows  layouts for all groups and childs in road identification process.
 */
public class IdentifiedRoadAdapter extends IdentifiedObjectsAdapter {
    public IdentifiedRoadAdapter(Context context, IdentifiedObjectsAdapterFeedback feedback) {
        // The context must be an AppCompatActivity. Any other Context makes this cast throw
        // ClassCastException.
        super((AppCompatActivity) context, feedback);
    }

    @Override
    protected Integer getGroupRowViewRes() {
        return R.layout.identification_road_group_row;
    }

    @Override
    protected Integer getChildViewRes() {
        return R.layout.identification_road_child_row;
    }
}
