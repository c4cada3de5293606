/*
 * Shows x and y map coordinates from a CoordsMapInfoModel in an expandable panel row. The base
 * class sets the title, the arrow and the details visibility, and this class fills the two values
 * only while expanded.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.CoordsMapInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

public class CoordsMapInfoViewHolder extends InfoViewHolder {

    private TextView x;
    private TextView y;

    public CoordsMapInfoViewHolder(View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        this.x = itemView.findViewById(R.id.list_item_info_coords_map_x);
        this.y = itemView.findViewById(R.id.list_item_info_coords_map_y);
    }

    @Override
    public void bind(InfoModel model) {
        super.bind(model);
        // Values go through plain setText rather than setValueWithVisibility, so empty coordinates
        // stay visible; while collapsed, the values are not refreshed.
        if(isExpanded) {
            CoordsMapInfoModel coordsMapModel = (CoordsMapInfoModel) model;
            this.x.setText(coordsMapModel.getX());
            this.y.setText(coordsMapModel.getY());
        }
    }

}
