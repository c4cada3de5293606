/*
 * Binds a GoToInfoModel to its panel row. While expanded, azimuth and distance are always written,
 * and distance to end is hidden when null or blank. The base class sets the title and toggles the
 * details block.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.GoToInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

public class GoToViewHolder extends InfoViewHolder {

    public TextView gotoAzimuth;
    public TextView gotoDistance;
    public TextView gotoDistanceToEnd;

    public GoToViewHolder(View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        this.gotoDistance = itemView.findViewById(R.id.list_item_info_goto_distance);
        this.gotoAzimuth = itemView.findViewById(R.id.list_item_info_goto_azimuth);
        this.gotoDistanceToEnd = itemView.findViewById(R.id.list_item_info_goto_distance_to_end);
    }

    @Override
    public void bind(InfoModel model) {
        super.bind(model);
        if (isExpanded) {
            GoToInfoModel goToInfoModel = (GoToInfoModel) model;
            gotoAzimuth.setText(goToInfoModel.getAzimuth());
            gotoDistance.setText(goToInfoModel.getDistance());
            // For example, a distanceToEnd of "" or "  " hides this view, while "120 m" sets the
            // text and makes it visible again.
            setValueWithVisibility(gotoDistanceToEnd,goToInfoModel.getDistanceToEnd());
        }
    }

}
