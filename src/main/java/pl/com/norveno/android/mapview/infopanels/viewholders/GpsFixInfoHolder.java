/*
 * Binds a GpsFixInfoModel to the GPS fix panel row. The constructor looks up thirteen value views
 * once. After the base class sets the title and the expansion state, bind pushes each model string
 * into its view through setValueWithVisibility, so every null or blank value hides its line and
 * the panel shrinks to what is known. Nothing is written while collapsed.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.GpsFixInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

public class GpsFixInfoHolder extends InfoViewHolder {

    private TextView outOfGeoidFileRange;
    private TextView pdop;
    private TextView hdop;
    private TextView accuracy;
    private TextView hrms;
    private TextView vrms;
    private TextView tX;
    private TextView tY;
    private TextView state;
    private TextView sats;
    private TextView speed;
    private TextView age;
    private TextView rxb;

    /**
     * Views are looked up once here, not on every bind, because RecyclerView reuses a holder for
     * many binds.
     */
    public GpsFixInfoHolder(View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        this.outOfGeoidFileRange = itemView.findViewById(R.id.list_item_info_out_of_geoid_file_range);
        this.pdop = itemView.findViewById(R.id.list_item_info_gps_fix_pdop);
        this.hdop = itemView.findViewById(R.id.list_item_info_gps_fix_hdop);
        this.accuracy = itemView.findViewById(R.id.list_item_info_gps_fix_accuracy);
        this.hrms = itemView.findViewById(R.id.list_item_info_gps_fix_hrms);
        this.vrms = itemView.findViewById(R.id.list_item_info_gps_fix_vrms);
        this.tX = itemView.findViewById(R.id.list_item_info_gps_fix_tX);
        this.tY = itemView.findViewById(R.id.list_item_info_gps_fix_tY);
        this.state = itemView.findViewById(R.id.list_item_info_gps_fix_state);
        this.sats = itemView.findViewById(R.id.list_item_info_gps_fix_sats);
        this.speed = itemView.findViewById(R.id.list_item_info_gps_fix_speed);
        this.age = itemView.findViewById(R.id.list_item_info_gps_fix_age);
        this.rxb = itemView.findViewById(R.id.list_item_info_gps_fix_rxb);
    }

    @Override
    public void bind(InfoModel model) {
        super.bind(model);
        if(isExpanded) {
            GpsFixInfoModel gpsFixInfoModel = (GpsFixInfoModel) model;
            // Each call either shows its string or hides its view. For example, with a fresh model
            // filled by setAllValues from a map holding only "pdop" -> "2.1", the pdop line shows
            // "PDOP: 2.1" and the hdop, hrms and vrms lines stay hidden.
            setValueWithVisibility(outOfGeoidFileRange,gpsFixInfoModel.getOutOfGeoidFileRange());
            setValueWithVisibility(pdop,gpsFixInfoModel.getPdop());
            setValueWithVisibility(hdop,gpsFixInfoModel.getHdop());
            setValueWithVisibility(accuracy,gpsFixInfoModel.getAccuracy());
            setValueWithVisibility(hrms,gpsFixInfoModel.getHrms());
            setValueWithVisibility(vrms,gpsFixInfoModel.getVrms());
            setValueWithVisibility(tX,gpsFixInfoModel.gettX());
            setValueWithVisibility(tY,gpsFixInfoModel.gettY());
            setValueWithVisibility(state,gpsFixInfoModel.getState());
            setValueWithVisibility(sats,gpsFixInfoModel.getSats());
            setValueWithVisibility(speed,gpsFixInfoModel.getSpeed());
            setValueWithVisibility(age,gpsFixInfoModel.getAge());
            setValueWithVisibility(rxb,gpsFixInfoModel.getRxb());
        }
    }

}
