/*
 * Supplies list rows for recently added features, each showing a layer-type icon, the layer
 * description and the feature time. Entries whose TAG is non-empty are drawn as a fixed label row
 * that cannot be clicked. The date pattern follows the device's 12/24-hour setting, and
 * updateFeatures replaces the whole list and refreshes the view.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.RecentFeature;

/**
 * Prepares views for recent features.
 */
public class RecentFeatureAdapter extends BaseAdapter {
	/**
	 * Adapter-owned list; updateFeatures copies entries into it, so later changes to the caller's
	 * list do not show until the next update.
	 */
	private List<RecentFeature> features;
	private SimpleDateFormat dateFormat;
	private LayoutInflater layoutInflater;

	private class ViewType {
		public final static int FEATURE = 0;
		public final static int JUST_LABEL = 1;
		public final static int COUNT = 2;
	}

	public RecentFeatureAdapter(Activity activity) {
		features = new ArrayList<>();
		layoutInflater = activity.getLayoutInflater();

		// The pattern is picked once here; a later change of the system 12/24-hour setting needs a
		// new adapter.
		if (DateFormat.is24HourFormat(activity)) {
			dateFormat = new SimpleDateFormat(activity.getString(R.string.datetime_24h_format));
		} else {
			dateFormat = new SimpleDateFormat(activity.getString(R.string.datetime_12h_format));
		}
	}

	public void updateFeatures(List<RecentFeature> features) {
		this.features.clear();
		this.features.addAll(features);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return features.size();
	}

	@Override
	public Object getItem(int i) {
		return features.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return ViewType.COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// A null or empty TAG marks a real feature row; any non-empty TAG, for example "none",
		// marks a label-only row.
		return (StringUtils.isNullOrEmpty(features.get(position).getTAG())
				) ? ViewType.FEATURE : ViewType.JUST_LABEL;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only feature rows can be selected; label rows are disabled with the same TAG test as the
		// view type.
		return (StringUtils.isNullOrEmpty(features.get(position).getTAG()));
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		View view = convertView;
		ViewHolder holder;
		RecentFeature feature = ((RecentFeature) getItem(i));
		// Label rows are inflated fresh every time and never get a holder tag, which is why the
		// reuse check below also requires a non-null tag.
		if (ViewType.JUST_LABEL == getItemViewType(i)) {
			view = layoutInflater.inflate(R.layout.recent_feature_no_items_row, null);
			return view;
		}
		if ((view != null) && (view.getTag() != null)) {
			holder = (ViewHolder) view.getTag();
		} else {
			holder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.recent_feature_row, null);
			holder.icon = view.findViewById(R.id.recent_feature_icon);
			holder.layerName = view.findViewById(R.id.recent_feature_layer_name);
			holder.date = view.findViewById(R.id.recent_feature_date);
			view.setTag(holder);
		}
		// There is no default branch, so for any other layer type the icon is not set and a reused
		// row keeps the icon it already had.
		switch (feature.layerType) {
			case LINE:
				holder.icon.setImageResource(R.drawable.ic_layer_line);
				break;
			case POINT:
				holder.icon.setImageResource(R.drawable.ic_layer_point);
				break;
			case POLYGON:
				holder.icon.setImageResource(R.drawable.ic_layer_polygon);
				break;
		}
		holder.layerName.setText(feature.layerDescription);
		String date = dateFormat.format(feature.featureTime);
		holder.date.setText(date);
		return view;
	}

	private class ViewHolder {
		ImageView icon;
		TextView layerName;
		TextView date;
	}
}
