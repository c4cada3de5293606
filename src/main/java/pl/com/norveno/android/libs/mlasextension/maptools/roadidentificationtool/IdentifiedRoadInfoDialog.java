/*
 * Sets up the shared identified-objects dialog for road identification. It builds an
 * IdentifiedRoadAdapter from its own activity, passes itself as feedback and supplies the road
 * tool title. It answers false to both expandOnlyOneAtTheTime and showGeometricParams.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsAdapter;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog;

/**
 * Dialog to display road identificable objects.
 */
public class IdentifiedRoadInfoDialog extends IdentifiedObjectsInfoDialog {
    @Override
    protected IdentifiedObjectsAdapter prepareObjectsAdapter() {
        // The adapter casts this activity to AppCompatActivity, so the dialog must be hosted by
        // one. Passing this routes the adapter's feedback calls back to the dialog.
        return new IdentifiedRoadAdapter(getActivity(), this);
    }

    @Override
    protected Integer getTitleStringId() {
        return R.string.road_identification_tool_title;
    }

    @Override
    protected boolean expandOnlyOneAtTheTime() {
        return false;
    }

    @Override
    protected boolean showGeometricParams() {
        return false;
    }
}
