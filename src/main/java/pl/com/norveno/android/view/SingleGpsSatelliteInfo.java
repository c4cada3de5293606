/*
 * One row of the satellite table: it inflates its layout, looks up the child views once in
 * prepare, and setValues copies a Satellite's PRN, elevation, azimuth, SNR, fix state and
 * constellation flag into them. The SNR text and the GpsSNRBar are always set together.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.mlas.R;

public class SingleGpsSatelliteInfo extends LinearLayout {
	
	private static final String CHECK_SYMBOL_CODE = "\u2713";
	private static final String DEGREE_SYMBOL_CODE = "" + (char) 0x00B0;

	private TextView snr;
	private TextView prn;
	private TextView inFix;
	private GpsSNRBar snrBar;
	private TextView elevation;
	private TextView azimuth;
	private ImageView flag;

	public SingleGpsSatelliteInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_single_gps_satellite_info, this);
		prepare();
	}
	
	public SingleGpsSatelliteInfo(Context context) {
		super(context);
		inflate(context, R.layout.view_single_gps_satellite_info, this);
		prepare();
	}
	
	private void prepare(){
		snr = this.findViewById(R.id.sat_snr);
		prn = this.findViewById(R.id.sat_prn);
		inFix = this.findViewById(R.id.sat_infix);
		snrBar = this.findViewById(R.id.sat_snr_bar);
		flag = this.findViewById(R.id.sat_flag);
		elevation = this.findViewById(R.id.sat_elev);
		azimuth = this.findViewById(R.id.sat_azth);
	}
	
	public void setValues(Satellite satellite){
		this.prn.setText(String.valueOf(satellite.prn));
		// intValue cuts angles to whole degrees, so 45.8 shows as 45; elevation and azimuth must
		// be non-null.
		this.elevation.setText(String.valueOf(satellite.elevation.intValue()) + DEGREE_SYMBOL_CODE);
		this.azimuth.setText(String.valueOf(satellite.azimuth.intValue()) + DEGREE_SYMBOL_CODE);
		// A missing SNR clears the text and sets the bar to 0 instead of keeping the previous
		// satellite's value, which matters because GpsSNRChartView reuses rows.
		if(satellite.snr != null){
			this.snr.setText(String.valueOf(satellite.snr));
			this.snrBar.setSnr(satellite.snr.intValue());
		}else{
			this.snr.setText("");
			this.snrBar.setSnr(0);
		}
		if(satellite.inFix){
			this.inFix.setText(CHECK_SYMBOL_CODE);
		}else{
			this.inFix.setText("");
		}
		// Same constellation-to-flag choice as GpsConstellationView: anything unmatched, including
		// null, shows the US flag.
		if(Satellite.Constellation.GLONASS.equals(satellite.constellation)){
			this.flag.setImageResource(R.drawable.flag_ru);
		}else if(Satellite.Constellation.BEIDOU.equals(satellite.constellation)){
			this.flag.setImageResource(R.drawable.flag_cn);
		}else if(Satellite.Constellation.GALILEO.equals(satellite.constellation)){
			this.flag.setImageResource(R.drawable.flag_eu);
		}else{
			this.flag.setImageResource(R.drawable.flag_us);
		}
	}

}
