/*
 * Binds the single averaging text of a GpsAveragingModel to its panel row, writing it only while
 * the panel is expanded; the base class sets the title and hides the details when collapsed.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.GpsAveragingModel;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

public class GpsAveragingInfoViewHolder extends InfoViewHolder {

    private TextView averaging;

    public GpsAveragingInfoViewHolder(View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        this.averaging = itemView.findViewById(R.id.list_item_info_gps_averaging);
    }

    @Override
    public void bind(InfoModel model) {
        super.bind(model);
        if(isExpanded) {
            // The cast throws ClassCastException if the adapter passes any other model type.
            GpsAveragingModel coordsMapModel = (GpsAveragingModel) model;
            this.averaging.setText(coordsMapModel.getAveraging());
        }
    }

}
