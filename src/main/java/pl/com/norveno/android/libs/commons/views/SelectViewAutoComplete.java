/*
 * An ImageView that acts as a gradient picker. Each touch down opens a modal ListPopupWindow over
 * the GradientArrayAdapter given to setAdapter, and a chosen row sets selectedPosition and becomes
 * this view's background. getMoreColors then turns the stops of the selected row into a longer
 * color list: it places the stops along the output and fills the gaps with linear steps.
 * setAdapter has to be called before the first touch or the first getMoreColors call.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.Collections;

public class SelectViewAutoComplete extends ImageView implements AdapterView.OnItemClickListener {

	ListPopupWindow listPopupWindow;
	GradientArrayAdapter mAdapter;
	/**
	 * Index into the adapter's rows; it stays 0 until a row is picked or setSelectedPosition is
	 * called.
	 */
	int selectedPosition = 0;
	
	public SelectViewAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	

	public SelectViewAutoComplete(Context context) {
		super(context);
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	public void setSelectedPosition(int pos) {
		selectedPosition = pos;
	}
	/**
	 * Expands the selected gradient stops to about iterSteps colors: stops are spread evenly, gaps
	 * are filled by linear steps. With 2 stops and 5 steps, stopSpacing is 5, so index 0 and 4 get
	 * the stops and 1 to 3 are interpolated.
	 */
	public int[] getMoreColors(int iterSteps) {	
		int[] colors = mAdapter.getColorAtPosition(getSelectedPosition());
		Integer interColors[] = new Integer[iterSteps];
		
		int[][] rgbcolors = new int[colors.length][3];
		for (int i = 0; i < colors.length; i++) {
			rgbcolors[i] = getColorRGB(colors[i]);		
		}
		
		// place the base colors at evenly spaced positions
		double stopSpacing = (double)iterSteps/(rgbcolors.length - 1);
		// Rows in GradientArrayAdapter have at least two stops, so the divisor above is at least
		// 1. For iterSteps of 2 or more, the first and last slots get the first and last stops.
		double nextStop = stopSpacing;
		for (int i = 0, j = 1; i < iterSteps; i++) {
			if (i == 0) {
				interColors[i] = Color.rgb(rgbcolors[0][0], rgbcolors[0][1], rgbcolors[0][2]);
				continue;
			}
			
			if (i == iterSteps - 1) {
				interColors[i] = Color.rgb(rgbcolors[rgbcolors.length-1][0], rgbcolors[rgbcolors.length-1][1], rgbcolors[rgbcolors.length-1][2]);
				continue;
			}
						
			// Stop j is placed at the floor of j*stopSpacing; slots that match no stop stay null and
			// are filled below.
			if (i == (int) nextStop) {
				interColors[i] = Color.rgb(rgbcolors[j][0], rgbcolors[j][1], rgbcolors[j][2]);
				nextStop= nextStop + stopSpacing;
				j++;
			}
			
		}

		ArrayList<Integer> filledColors = new ArrayList<Integer>();
		Integer color1 = null;
		Integer color2 = null;
		int idx = 0;
		for (int i = 0; i < iterSteps; i++) {
			idx++;
			Integer current = interColors[i];
			if (current != null) {
				filledColors.add(current);
				color1 = current;
			} else if (current == null) {
				// idx already points one past i. The scan counts the run of empty slots in
				// skipColors and stops at the next placed color, which it keeps in color2.
				int skipColors = 1;
				for (; idx < iterSteps; idx++) {
					Integer next = interColors[idx];
					if (next != null) {
						color2 = next;
						break;
					}
					skipColors++;
				}
				// fill array with calculated colors
				Integer[] iterInterColor = getIntermediateColors(color1, color2, skipColors+1);

				for (Integer iter : iterInterColor) {
					filledColors.add(iter);
				}
				// Moves i to the slot before the next stop, which the loop increment then reaches
				// along with idx. In the 2-stop, 5-step case, i goes from 1 to 3, and the next
				// pass adds the last stop at index 4.
				i = i + skipColors - 1;
			}
			
		}
		
		// The fill leaves a null slot after each interpolated run; remove them before sizing the array.
		filledColors.removeAll(Collections.singleton(null));

		int moreColors[] = new int[filledColors.size()];
	
		for (int i = 0; i < filledColors.size(); i++) {
			moreColors[i] = filledColors.get(i);
		}


		return moreColors;
		
	}

	/**
	 * Each channel moves by (rgb2 - rgb1) / skipColors per step, truncated toward zero. From BLUE
	 * to RED with skipColors 4, red goes 63, 126, 189, blue goes 192, 129, 66, and green stays 0.
	 * Only skipColors - 1 colors are made, so the last entry stays null.
	 */
	private Integer[] getIntermediateColors(Integer color1, Integer color2, int skipColors) {
		Integer interColor[] = new Integer[skipColors];
		
		int[] rgb1 = getColorRGB(color1);
		int[] rgb2 = getColorRGB(color2);

		String sign = "";
		int deltaR = rgb1[0] - rgb2[0];
		deltaR = deltaR/skipColors;
		// The sign check leaves every delta at zero or below. Adding it steps down when rgb1 is
		// above rgb2, and subtracting it steps up when rgb1 is below rgb2.
		sign = deltaR > 0 ? "-" : "";
		if (sign.equals("-"))
			deltaR *= -1;
		
		int deltaG = rgb1[1] - rgb2[1];
		deltaG = deltaG/skipColors;
		sign = deltaG > 0 ? "-" : "";		
		if (sign.equals("-"))
			deltaG *= -1;
		
		int deltaB = rgb1[2] - rgb2[2];
		deltaB = deltaB/skipColors;
		sign = deltaB > 0 ? "-" : "";		
		if (sign.equals("-"))
			deltaB *= -1;
			
		int cumDeltaR = 0;
		int cumDeltaG = 0;
		int cumDeltaB = 0;

		for (int i = 0; i < skipColors-1; i++) {
			cumDeltaR += deltaR;
			cumDeltaG += deltaG;
			cumDeltaB += deltaB;
			int iterR = (rgb1[0] < rgb2[0]) ? rgb1[0] - cumDeltaR : rgb1[0] + cumDeltaR;
			int iterG = (rgb1[1] < rgb2[1]) ? rgb1[1] - cumDeltaG : rgb1[1] + cumDeltaG;
			int iterB = (rgb1[2] < rgb2[2]) ? rgb1[2] - cumDeltaB : rgb1[2] + cumDeltaB;
			interColor[i] = Color.rgb(iterR, iterG, iterB);
					
		}
		

		return interColor;
	}

	public  <T extends GradientArrayAdapter> void setAdapter(GradientArrayAdapter adapter) {
		mAdapter = adapter;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A new modal popup is built and shown on ACTION_DOWN only.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A new popup is built on each press and replaces the field, so closePopup and
			// onItemClick only reach the latest one.
			listPopupWindow = new ListPopupWindow(getContext());
			listPopupWindow.setAdapter(mAdapter);
			listPopupWindow.setAnchorView(this);
			listPopupWindow.setModal(true);
			listPopupWindow.setOnItemClickListener(this);
			listPopupWindow.show();
		}
		return super.onTouchEvent(event);
	}

	public void closePopup() {
		if (listPopupWindow != null)
			listPopupWindow.dismiss();
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		selectedPosition = position;
		setBackground(mAdapter.getItem(position));

		listPopupWindow.dismiss();
		
		
	}
	
	int[] getColorRGB(int color) {
		// Drops the alpha byte, so 0xFFA50026 gives {165, 0, 38}.
		return new int[]{((color >> 16) & 0xFF), ((color >> 8) & 0xFF), ((color >> 0) & 0xFF)};
	}
	
}
