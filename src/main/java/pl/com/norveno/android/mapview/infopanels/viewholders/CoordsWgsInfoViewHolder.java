/*
 * Shows latitude and longitude from a CoordsWgsInfoModel in an expandable row. Values are written
 * only while expanded, with plain setText, so empty values stay visible instead of being hidden.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.CoordsWgsInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

public class CoordsWgsInfoViewHolder extends InfoViewHolder {

    private TextView longitude;
    private TextView latitude;

    public CoordsWgsInfoViewHolder(View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        this.latitude = itemView.findViewById(R.id.list_item_info_coords_wgs_lat);
        this.longitude = itemView.findViewById(R.id.list_item_info_coords_wgs_long);
    }

    @Override
    public void bind(InfoModel model) {
        super.bind(model);
        if(isExpanded) {
            // The model must be a CoordsWgsInfoModel; any other InfoModel subclass makes this cast
            // throw ClassCastException.
            CoordsWgsInfoModel coordsWGSModel = (CoordsWgsInfoModel) model;
            this.longitude.setText(coordsWGSModel.getLongitude());
            this.latitude.setText(coordsWGSModel.getLatitude());
        }

    }

}
