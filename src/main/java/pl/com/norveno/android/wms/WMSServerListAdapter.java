/*
 * Shows WmsServer rows in a list, reusing recycled rows through a ViewHolder kept in the view tag.
 * Each row shows the server name and either its online resource or its URL, chosen by the server's
 * own setting. Editable servers show a settings icon that starts WMSServerSettingActivity for a
 * result, passing the server id.
 */
package pl.com.norveno.android.wms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.WMSServerSettingActivity;

public class WMSServerListAdapter extends ArrayAdapter<WmsServer> {

	private static final String SELECTED_WMS_ID_KEY = "selectedWmsId";
	private static final int LIST_ITEM_RESOURCE_ID = R.layout.list_item_wms_server;
	private static final String TAG = WMSServerListAdapter.class.getSimpleName();
	/**
	 * Kept as an Activity because starting the settings screen for a result needs one.
	 */
	Activity activity;
	private class ViewHolder {
		public ImageView serviceSettings;
		public TextView serverName;
		public TextView serverUrl;
	}

	public WMSServerListAdapter(Activity context, List<WmsServer> wmsList) {
		super(context, LIST_ITEM_RESOURCE_ID);
		this.activity = context;
		addAll(wmsList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		final ViewHolder viewHolder;
		// A row is inflated and its views looked up only when no recycled view is given; otherwise
		// the holder comes from the tag.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(LIST_ITEM_RESOURCE_ID, null);

			viewHolder = new ViewHolder();
			viewHolder.serviceSettings = rowView.findViewById(R.id.wms_server_settings);
			viewHolder.serverName = rowView.findViewById(R.id.wms_server_name);
			viewHolder.serverUrl = (TextView)rowView.findViewById(R.id.wms_server_url);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)rowView.getTag();
		}

		final WmsServer wmsServer = getItem(position);
		// Read-only servers hide the settings icon. The listener is set again on each bind, so a
		// recycled row opens the server it now shows.
		if (wmsServer == null || wmsServer.isReadOnly()) {
			viewHolder.serviceSettings.setVisibility(View.GONE);
		} else {
			viewHolder.serviceSettings.setVisibility(View.VISIBLE);

			viewHolder.serviceSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showWMSSettingsDialog(wmsServer.getId());
				}
			});
		}

		viewHolder.serverName.setText(wmsServer.getName());
		// Shows the online resource when the server is set to use it, otherwise the URL it was
		// added with.
		String serverUrl = wmsServer.isUseOnlineResource() ? wmsServer.getOnlineResource() : wmsServer.getUrl();
		viewHolder.serverUrl.setText(serverUrl);
		return rowView;
	}

	/**
	 * The id goes under "selectedWmsId", and the result returns to the activity's onActivityResult
	 * with request code 111.
	 */
	private void showWMSSettingsDialog(Integer wmsId) {
		Intent intent = new Intent(getContext(), WMSServerSettingActivity.class);
		intent.putExtra(SELECTED_WMS_ID_KEY, wmsId);
		activity.startActivityForResult(intent, 111);

	}
}
