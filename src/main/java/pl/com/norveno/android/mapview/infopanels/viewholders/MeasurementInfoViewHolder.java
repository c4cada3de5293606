/*
 * Binds the azimuth, length and area of a MeasureInfoModel to the measurement panel row. While
 * expanded, each value is shown or hidden through setValueWithVisibility, so a measurement missing
 * one of them drops that line.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;
import pl.com.norveno.android.mapview.infopanels.models.MeasureInfoModel;

public class MeasurementInfoViewHolder extends InfoViewHolder {

    public TextView azimuth;
    public TextView length;
    public TextView area;

    public MeasurementInfoViewHolder(View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        this.azimuth = itemView.findViewById(R.id.list_item_measurement_azimuth);
        this.length = itemView.findViewById(R.id.list_item_measurement_length);
        this.area = itemView.findViewById(R.id.list_item_measurement_area);
    }

    @Override
    public void bind(InfoModel model) {
        super.bind(model);
        if (isExpanded) {
            // The cast requires a MeasureInfoModel; while collapsed, nothing is cast or written,
            // so the three views keep their previous contents.
            MeasureInfoModel measureInfoModel = (MeasureInfoModel) model;
            setValueWithVisibility(azimuth, measureInfoModel.getAzimuth());
            setValueWithVisibility(length, measureInfoModel.getLength());
            setValueWithVisibility(area, measureInfoModel.getArea());
        }
    }

}
