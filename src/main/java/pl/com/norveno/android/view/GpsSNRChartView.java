/*
 * Vertical list of per-satellite rows under a header, with a divider between children.
 * setSattelites sorts the list with SatelliteComparator, and redraw reuses row views kept in a
 * stack, adding or removing only as many as the satellite count changed before refreshing every
 * row.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import pl.com.norveno.android.libs.gps.commons.SatelliteComparator;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.mlas.R;

public class GpsSNRChartView extends LinearLayout {

	private List<Satellite> satellites;
	private final Stack<SingleGpsSatelliteInfo> views = new Stack<SingleGpsSatelliteInfo>();
	private View headerView;
	private boolean headerAttached = false;

	public GpsSNRChartView(Context context) {
		super(context);
		prepare();
	}

	public GpsSNRChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepare();
	}
	
	public void setSattelites(List<Satellite> satellites){
		if(satellites != null){
			this.satellites = satellites;
			// Collections.sort reorders the caller's list in place.
			Collections.sort(this.satellites, new SatelliteComparator());
			redraw();
		}
	}

	private void redraw() {
		if (this.satellites != null) {
			
			// The header is added once, ahead of any row, the first time the list is non-empty,
			// and it stays if the list later empties.
			if(!this.satellites.isEmpty() && !headerAttached){
				addView(headerView);
				headerAttached = true;
			}
			//remove views
			while(satellites.size() < views.size()){
				SingleGpsSatelliteInfo v = views.pop();
				removeView(v);
			}			
			
			LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			
			//create not existiing views
			while(satellites.size() > views.size()){
				SingleGpsSatelliteInfo v = new SingleGpsSatelliteInfo(this.getContext());
				addView(v, params);
				views.push(v);
			}

			//update existing views
			for(int i = 0; i < satellites.size(); i++){
				views.get(i).setValues(satellites.get(i));
			}
		}else{
			headerAttached = false;
			removeAllViews();
		}
	}

	private void prepare() {
		this.setOrientation(VERTICAL);
		this.setShowDividers(SHOW_DIVIDER_MIDDLE);
		this.setDividerDrawable(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
		
		this.headerView = LayoutInflater.from(this.getContext()).inflate(R.layout.view_gps_info_chart_header, this, false);
		
		this.satellites = new ArrayList<Satellite>();
	}
}
