/*
 * Lists the WMS servers returned by QueryHelper for AMLDatabase's getRdlps value and hands the
 * chosen one to the host activity through OnWMSActionListener. The host must implement that
 * interface, because its database helper is used both for the list and for the map lookup. The
 * list is queried in onCreateView and the adapter set in onViewCreated; an SQL error leaves the
 * list without an adapter. A server flagged as SatMonitor asks for confirmation when the selected
 * map is not a SatMonitor map. The add button opens the server settings screen.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.TaxusCompatOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.dialogs.WMSServerSettingActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.wms.WMSServerListAdapter;

public class WMSListFragment extends ListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = WMSListFragment.class.getSimpleName();
	private List<WmsServer> wmsServers;
	private OnWMSActionListener onWMSActionListener;

	public void setWmsServers(List<WmsServer> wmsServers) {
		this.wmsServers = wmsServers;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// The retained instance keeps wmsServers across configuration changes, but onCreateView
		// queries the list again each time the view is built.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Reassigned on every attach, so the listener always points at the current host
			// activity.
			onWMSActionListener = (OnWMSActionListener) activity;
		}
		catch (ClassCastException e) {
			throw new IllegalStateException(activity.toString() + " must implement "
					+ OnWMSActionListener.class.getSimpleName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wms_management, container, false);

		try {
			setWmsServers(QueryHelper.getWmsServers(onWMSActionListener.getHelper(), AMLDatabase.getInstance()
					.getRdlps()));
		}
		catch (SQLException e) {
			Log.e(TAG, "Cannot load wms server list, not showing anything");
		}


		// In read-only mode the button is hidden, though its click listener is still set.
		if (AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.READ_ONLY)) {
			view.findViewById(R.id.add_wms_btn).setVisibility(View.GONE);
		}
		view.findViewById(R.id.add_wms_btn).setOnClickListener(this);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (wmsServers != null) {
			setListAdapter(new WMSServerListAdapter(getActivity(), wmsServers));
		}
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getActivity(), WMSServerSettingActivity.class);
		// Started from the host activity, so the result with request code 111 goes to the
		// activity's onActivityResult, not to this fragment's.
		getActivity().startActivityForResult(intent, 111);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final WmsServer selectedWmsServer = (WmsServer) parent.getItemAtPosition(position);

		try {
			// Only SatMonitor servers need the map check; every other server is passed on straight
			// away.
			if (selectedWmsServer.isSatMonitorWms()) {
				TaxusCompatOrmLiteActivity activity = (TaxusCompatOrmLiteActivity) getActivity();
				int selectedMapId = AppProperties.getInstance().getSelectedMapId();

				// Assumes the host is a TaxusCompatOrmLiteActivity whose helper is a
				// MetaDatabaseHelper; the map is looked up by the id stored in AppProperties.
				if (!QueryHelper.getMap((MetaDatabaseHelper) activity.getHelper(), selectedMapId).isSatMonitorMap()) {
					showSatMonitorMapDialog(selectedWmsServer);
				}
				else {
					proceedWithWmsSelection(selectedWmsServer);
				}
			}
			else {
				proceedWithWmsSelection(selectedWmsServer);
			}
		}
		catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	private void proceedWithWmsSelection(final WmsServer selectedWmsServer) {
		if (onWMSActionListener != null) {
			// A null LayerWms tells the host that a new layer is being added rather than an
			// existing one edited.
			onWMSActionListener.onWMSSelected(selectedWmsServer, null);
		}
	}

	private void showSatMonitorMapDialog(final WmsServer selectedWmsServer) {
		// No closes the dialog with nothing selected; Yes goes on with the SatMonitor server on
		// the current map.
		new AlertDialog.Builder(getActivity())
		.setMessage(R.string.sat_monitor_recommended_map)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						proceedWithWmsSelection(selectedWmsServer);
					}
				})
				.show();
	}

	/**
	 * Implemented by the host activity: it receives the selected server and supplies the database
	 * helper used for the queries above.
	 */
	public interface OnWMSActionListener {
		void onWMSSelected(WmsServer selectedWms, LayerWms layerWms);

		MetaDatabaseHelper getHelper();
	}
}
