/*
 * Supplies a fixed table of color-stop rows as horizontal gradient drawables for a list or popup.
 * The constructor turns each row of colors into one GradientDrawable in list, so a position means
 * the same row in both. getCount and getItem read list, while getColorAtPosition reads colors.
 * getView paints the drawable at a position onto the ImageView of a row, and reuses recycled rows
 * through a ViewHolder tag.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.R;

public class GradientArrayAdapter extends ArrayAdapter<GradientDrawable> {

	ArrayList<GradientDrawable> list;
	Context context;
	/**
	 * Each row holds the stops of one gradient, with the first stop drawn at the left. The 25 rows
	 * have 2, 3, 6, 8 or 11 stops, so a position runs from 0 to 24.
	 */
	int[][] colors = {
		{ Color.BLUE, Color.RED },
		{ Color.RED, Color.BLUE },
		{ Color.WHITE, Color.RED },
		{ Color.RED, Color.WHITE },
		{ Color.WHITE, Color.BLUE },
		{ Color.BLUE, Color.WHITE },
		{ Color.rgb(165, 0, 38), Color.rgb(215, 48, 39), Color.rgb(244,109,67), Color.rgb(253,174,97), 
			Color.rgb(254,224,144), Color.rgb(255,255,191), Color.rgb(224,243,248), Color.rgb(171,217,233) }, 
		{ Color.rgb(171,217,233), Color.rgb(224,243,248), Color.rgb(255,255,191), Color.rgb(254,224,144), 
			Color.rgb(253,174,97), Color.rgb(244,109,67), Color.rgb(215, 48, 39), Color.rgb(165, 0, 38) }, 
		{ Color.WHITE, Color.YELLOW },
		{ Color.YELLOW, Color.WHITE },
		{ Color.WHITE, Color.MAGENTA },
		{ Color.MAGENTA, Color.WHITE },
		{ Color.WHITE, Color.GREEN },
		{ Color.GREEN, Color.WHITE },
		{ Color.WHITE, Color.CYAN },
		{ Color.CYAN, Color.WHITE },
		
		{ Color.rgb(165, 0, 38), Color.rgb(255,255,191), Color.rgb(49, 54, 149) },
		{ Color.rgb(127,59,8), Color.rgb(248,248,248), Color.rgb(45,0, 75) },
		{ Color.rgb(84,28,5), Color.rgb(245,245,245), Color.rgb(0,60, 48) },
		{ Color.rgb(64,0, 75), Color.rgb(247,247,247),  Color.rgb(0,68,27)},
		{ Color.rgb(142,1,82), Color.rgb(247,247,247),  Color.rgb(39,100,25)},
		{ Color.rgb(103,0, 31), Color.rgb(247,247,247), Color.rgb(5,48, 97)},
		{ Color.rgb(103,0, 31), Color.rgb(255,255,255), Color.rgb(26,26, 26)},
		{ Color.rgb(165,0, 38), Color.rgb(244,109,67), Color.rgb(254,224,144), Color.rgb(224,243,248), Color.rgb(116,173, 209), Color.rgb(49,54, 149) },
		
		{ Color.rgb(158,1,66), Color.rgb(213,62,79), Color.rgb(244,109,67), Color.rgb(253,174, 97),
			Color.rgb(254,224,139), Color.rgb(255,255,191), Color.rgb(230,245,152), Color.rgb(171,221, 164),
			Color.rgb(102,194,165), Color.rgb(50, 136, 189), Color.rgb(94,79, 162)
	}
	};	

	public GradientArrayAdapter(Context context) {
		// The superclass is given no items, so the count and the items come from the overrides
		// below rather than from its own storage.
		super(context, R.layout.gradient_picker_list_item2);
		
    	list = new ArrayList<GradientDrawable>();

    	for (int[] color : colors) {
            list.add(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, color));
    	}
           
    	this.context = context;
	}

	/**
	 * Returns the stored row itself, not a copy, and throws ArrayIndexOutOfBoundsException for a
	 * position outside 0 to 24.
	 */
	public int[] getColorAtPosition(int position) {
		return colors[position];
	}

	class ViewHolder {
	    public ImageView rowView;
	  }
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public GradientDrawable getItem(int position) {
		return list.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)   {
		
		// A fresh row is inflated once, and its ImageView is found and kept in a ViewHolder tag so
		// that recycled rows skip findViewById.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.gradient_picker_list_item, null, false);

			ViewHolder holder = new ViewHolder();
			holder.rowView = convertView.findViewById(R.id.ivTest);	
			holder.rowView.setBackground(list.get(position));
			
			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// Only the background changes on reuse, so a recycled row shows the gradient of its
			// new position.
			holder.rowView.setBackground(list.get(position));
		}
		return convertView;
	}
}
