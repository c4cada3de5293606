/*
 * Shows one WMS server's name and layers inside AddWMSActivity and turns the user's layer
 * selection into either an update of an existing LayerWms or a new layer created by
 * AddWMSLayerTask. When it attaches with a server whose stored layer list is empty, or which is
 * dynamic, it fetches GetCapabilities over HTTP. It tries the 1.3 URL first and falls back to the
 * 1.1 URL on any failure. A parsed response is written to the database in an AsyncTask, after
 * which the server is read back and the list redrawn. The selected server, the optional LayerWms
 * and the edit-mode flag are shared fields set before attach, and only the server id and the flag
 * survive a state save. One ProgressDialog is reused for every step and dismissed after the reload
 * or when an error dialog is acknowledged.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.sql.SQLException;

import org.apache.http.Header;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddWMSLayerTask;
import pl.com.norveno.android.libs.mlas.dialogs.utils.WMSLayerParams;
import pl.com.norveno.android.wms.GetCapabilitiesParser;
import pl.com.norveno.android.wms.WMSLayerListAdapter;
import pl.com.norveno.android.wms.WMSServerEditor;
import pl.com.norveno.android.wms.WmsServerDTO;

public class WMSDetailsFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = WMSDetailsFragment.class.getSimpleName();
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String SELECTED_WMS_ID_KEY = "selectedWmsId";
	private static final String IS_IN_EDIT_MODE = "isInEditMode";

	private EditText wmsTitleText;
	private ListView wmsLayersList;
	private ProgressBar progressBar;
	private TextView errorMessageText;
	/**
	 * Stays null until setSelectedWMS runs or a saved id is restored; while it is null the view
	 * shows only the progress bar.
	 */
	private WmsServerDTO selectedWMS = null;
	private WMSLayerListAdapter wmsLayerListAdapter;
	private AddWMSActivity activity;
	private ProgressDialog progressDialog;
	/**
	 * When non-null, OK writes the selection into this existing layer instead of creating a new
	 * one.
	 */
	private LayerWms layerWms;
	private boolean isInEditMode = false;

	/**
	 * Wraps the entity together with its layers and CRS list, and copies the database id into the
	 * DTO because onSaveInstanceState saves only that id; layerWms may be null.
	 */
	public void setSelectedWMS(WmsServer selectedWms, LayerWms layerWms) {
		this.selectedWMS = new WmsServerDTO(selectedWms, selectedWms.getWmsLayers(),
				selectedWms.getCrsList());
		this.selectedWMS.setWmsServerId(selectedWms.getId());
		this.layerWms = layerWms;
	}

	public void setInEditMode() {
		isInEditMode = true;
	}

	@Override
	public void onCreate(Bundle savedState) {
		if (savedState != null) {
			// -1 means no id was saved, which happens when the server had no id at save time.
			int selectedWmsId = savedState.getInt(SELECTED_WMS_ID_KEY, -1);
			isInEditMode = savedState.getBoolean(IS_IN_EDIT_MODE, false);
			if (-1 != selectedWmsId) {
				try {
					// activity is already set here because onAttach runs before onCreate. That
					// also means the reload check in onAttach has already run with selectedWMS
					// still null.
					WmsServer findedLayerWms = activity.getHelper().getDaoFor(WmsServer.class)
							.queryForId(selectedWmsId);
					if (findedLayerWms != null) {
						// The LayerWms is not part of the saved state, so a restored fragment
						// treats OK as adding a new layer.
						setSelectedWMS(findedLayerWms, null);
					}
				} catch (SQLException e) {
					Log.w(TAG, "Error while recreating saved wms server");
				}
			}
		}
		super.onCreate(savedState);
	}

	@Override
	public void onAttach(Activity attachedTo) {
		super.onAttach(attachedTo);

		try {
			activity = (AddWMSActivity) attachedTo;
			// Locked for the whole attachment and unlocked again in onDetach.
			ScreenOrientationHelper.lockScreenOrientation(activity);
			activity.invalidateOptionsMenu();
			// Layers are fetched again when none are stored yet, or when the server is dynamic and
			// its list may have changed; this is skipped while selectedWMS is not set yet.
			if (this.selectedWMS != null && (!this.hasSelectedWmsServerAnyLayers()
					|| this.selectedWMS.getWmsServer().isDynamic())) {
				reloadWmsServerLayers();
			}
		} catch (ClassCastException e) {
			// Turns a host of the wrong type into an IllegalStateException naming the required
			// activity.
			throw new IllegalStateException(TAG + " must be attached to AddWMSActivity");
		}
	}

	/**
	 * Requires selectedWMS to be non-null; a null layer list counts as having no layers.
	 */
	public boolean hasSelectedWmsServerAnyLayers() {
		return this.selectedWMS.getWmsLayers() != null && !this.selectedWMS.getWmsLayers().isEmpty();
	}

	@Override
	public void onDetach() {
		ScreenOrientationHelper.unlockScreenOrientation(activity);
		activity = null;
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (selectedWMS != null && selectedWMS.getWmsServerId() != null) {
			outState.putInt(SELECTED_WMS_ID_KEY, selectedWMS.getWmsServerId());
		}
		outState.putBoolean(IS_IN_EDIT_MODE, isInEditMode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wms_details, container, false);
		progressBar = view.findViewById(R.id.progress_bar);
		wmsTitleText = view.findViewById(R.id.wms_title);
		wmsLayersList = view.findViewById(android.R.id.list);
		errorMessageText = view.findViewById(R.id.error_message);

		view.findViewById(R.id.ok).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);

		// The progress bar stays visible until showWMSDetails hides it.
		if (selectedWMS == null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		else {
			showWMSDetails(selectedWMS);
		}
		return view;
	}

	/**
	 * Posts the view update with runOnUiThread and does nothing visible when no activity is
	 * attached. selectedWMS is still assigned in that case, and that assignment happens before the
	 * posted runnable runs.
	 */
	private void showWMSDetails(final WmsServerDTO wmsServer) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					wmsTitleText.setText(wmsServer.getWmsServer().getName());
					wmsTitleText.clearFocus();

					wmsLayerListAdapter = new WMSLayerListAdapter(getActivity(), wmsServer.getWmsLayers(), layerWms);
					wmsLayersList.setAdapter(wmsLayerListAdapter);
					wmsLayersList.setOnItemClickListener(wmsLayerListAdapter);
					// An empty layer list shows the error text in place of the list.
					if (wmsServer.getWmsLayers().isEmpty()) {
						errorMessageText.setVisibility(View.VISIBLE);
					}
					else {
						errorMessageText.setVisibility(View.GONE);
					}
				}
			});
		}

		selectedWMS = wmsServer;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.cancel) {
			if (activity != null) {
				// In edit mode Cancel closes the whole activity; otherwise the activity's onCancel
				// decides what happens next.
				if (isInEditMode) {
					activity.finish();
				}
				else {
					activity.onCancel();
				}
			}
		}
		else if (view.getId() == R.id.ok) {
			
			// The check is skipped while no adapter exists; an empty selection shows a toast and
			// stops here.
			if (wmsLayerListAdapter != null && wmsLayerListAdapter.getSelectedLayers().isEmpty()) {
				Toast.makeText(getActivity(),
						R.string.wms_no_layers_selected, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// Edit path: stores the selection on the existing LayerWms, updates its row, clears
			// the cache and finishes. On an SQLException the trace is printed and the screen stays
			// open.
			if (activity != null && layerWms != null) {
				try {
					layerWms.setLayerAndStyleList(wmsLayerListAdapter.getSelectedLayers());
					activity.getHelper().getDaoFor(LayerWms.class).update(layerWms);
					activity.clearCache();
					activity.finish();
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
				return;
			}

			if (activity != null && wmsLayerListAdapter != null && !wmsLayerListAdapter.getSelectedLayers().isEmpty()
					&& selectedWMS != null) {

				// The title typed in the field is the default name of the new layer.
				String layerTitle = wmsTitleText.getText().toString();

				// A single selected layer names the new layer after its abstract or title
				if (wmsLayerListAdapter.getSelectedLayers().size() == 1) {
					// The abstract wins over the title. For example, an empty abstract and the
					// title "Roads" gives "Roads". If both are empty, the field text is kept.
					for (WmsServerLayer details : wmsLayerListAdapter.getSelectedLayers().values()) {
						if (!StringUtils.isNullOrEmpty(details.getAbstractString())) {
							layerTitle = details.getAbstractString();
						}
						else if (!StringUtils.isNullOrEmpty(details.getTitle())) {
							layerTitle = details.getTitle();
						}
						break;
					}
				}

				WMSLayerParams wmsParams = new WMSLayerParams(layerTitle, wmsLayerListAdapter.getSelectedLayers(),
						selectedWMS.getWmsServer());

				AddWMSLayerTask addWMSLayerTask = new AddWMSLayerTask(activity);
				addWMSLayerTask.execute(wmsParams);
			}
		}
	}

	public void reloadWmsServerLayers() {
		// A new client is built for every reload, so basic auth set on it applies to this request
		// only.
		final AsyncHttpClient client = new AsyncHttpClient();

		// An invalid URL is reported to the activity and no request is sent.
		if (!WMSServerEditor.isUrlValid(selectedWMS.getWmsServer().getUrl())) {
			activity.incorrectURL();
			return;
		}
		final WMSServerEditor.WmsServerUrls urls = WMSServerEditor.prepareUrls13(selectedWMS.getWmsServer().getUrl());
		showProgressSpinner();

		if (isAutorizationRequired(selectedWMS)) {
			client.setBasicAuth(selectedWMS.getWmsServer().getUser(), selectedWMS.getWmsServer().getPassword());
		}

		// Passing the main looper makes both callbacks run on the UI thread, where the dialogs are
		// shown.
		client.get(urls.finalInputUrl, null, new AsyncHttpResponseHandler(activity.getMainLooper()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				onResponseReceived(responseBody, urls.sAsString);
			}

			@Override
			public void onFailure(int responseStatus, Header[] headers, byte[] responseBody, Throwable error) {
				// Every failure on the 1.3 request, including a 401, leads to the 1.1 attempt;
				// only that attempt reports errors.
				if ((error != null) && (error.getMessage() != null)) {
					Log.i(TAG, error.getMessage());
				}
				// Retry with the older WMS version
				onInvalidVersionWMS(urls.sAsString, urls.baseInputUrl);
			}
		});
	}

	/**
	 * A null parse result means the version is not supported. A non-WMS response is shown as
	 * unreachable, and too many sublayers gets its own message.
	 */
	private void onResponseReceived(byte[] responseBody, final String sAsString) {
		try {
			WmsServerDTO wmsServerWithLayers = GetCapabilitiesParser.parseResponse(responseBody, sAsString);
			if (wmsServerWithLayers == null) {
				showResponseMessage(getString(R.string.wms_version_not_supported));
			}
			else {
				updateWmsServerDefinition(wmsServerWithLayers);
			}
		}
		catch (GetCapabilitiesParser.NotWMSServerException e) {
			showResponseMessage();
		}
		catch (GetCapabilitiesParser.TooManySubLayersException e) {
			showUnsupportedServerMessage();
		}
	}

	/**
	 * onPreExecute switches the progress text, doInBackground writes the layers to the database
	 * off the UI thread, and onPostExecute re-reads the server and redraws the list on the UI
	 * thread.
	 */
	private void updateWmsServerDefinition(final WmsServerDTO wmsServerWithLayers) {
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				showParsingCapabilitiesSpinner();
			}

			@Override
			protected Void doInBackground(Void... changes) {
				WMSServerEditor.insertWmsLayersAndUpdateServer(activity.getHelper(), selectedWMS.getWmsServer(),
						wmsServerWithLayers);
				return null;
			}


			@Override
			protected void onPostExecute(Void result) {
				try {
					// The server is read again by id so the list shows the rows just inserted
					// rather than the parsed DTO.
					reloadLayerList(selectedWMS.getWmsServer().getId());
					activity.clearCache();
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
				activity.invalidateOptionsMenu();
			}
		};

		asyncTask.execute();
	}

	private void reloadLayerList(Integer wmsServerId) throws SQLException {
		WmsServer selectedWmsServer = activity.getHelper().getDaoFor(WmsServer.class).queryForId(wmsServerId);
		// Keeps the current layerWms, so an edit target survives the reload.
		setSelectedWMS(selectedWmsServer, layerWms);
		showWMSDetails(selectedWMS);
		hideProgress();
	}

	private void showProgressSpinner() {
		showProgress(getString(R.string.wms_server_check));
	}

	private void showParsingCapabilitiesSpinner() {
		showProgress(getString(R.string.wms_parse_response));
	}

	/**
	 * Second and last attempt, using the 1.1 URL built from the base URL. A 401 asks for
	 * credentials and any other failure is shown as unreachable. There is no further retry.
	 */
	private void onInvalidVersionWMS(final String sAsString,
			final String baseInputUrl) {
		final String finalInputUrl = WMSServerEditor.prepareUrls11(baseInputUrl);
		final AsyncHttpClient client = new AsyncHttpClient();

		showProgressSpinner();

		if (isAutorizationRequired(selectedWMS)) {
			client.setBasicAuth(selectedWMS.getWmsServer().getUser(), selectedWMS.getWmsServer().getPassword());
		}

		client.get(finalInputUrl, null,
				new AsyncHttpResponseHandler(activity.getMainLooper()) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						onResponseReceived(response, sAsString);
					}

					@Override
					public void onFailure(int responseStatus, Header[] headers, byte[] responseBody, Throwable error) {
						if (error != null && error.getMessage() != null) {
							Log.i(TAG, error.getMessage());
						}
						if (responseStatus == 401) {
							onWmsAuthRequired();
						}
						else {
							onUrlInvalid();
						}
					}
				});
	}

	private void onUrlInvalid() {
		showResponseMessage();
	}

	private void onWmsAuthRequired() {
		showResponseMessage(getString(R.string.wms_auth_required));
	}

	private void showUnsupportedServerMessage() {
		showResponseMessage(getString(R.string.wms_unsupported_too_many_sublayers));
	}

	/**
	 * The dialog can be closed with Back but not by touching outside it. OK also dismisses the
	 * progress dialog left open by the failed request.
	 */
	private void showResponseMessage(String message) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.wms_setting_dialog)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hideProgress();
						dialog.dismiss();
					}
				}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void showResponseMessage () {
		String message = getString(R.string.wms_not_reachable);
		showResponseMessage(message);
	}

	/**
	 * Reuses a single dialog and only changes its message; it is non-cancelable so it stays up
	 * until hideProgress runs.
	 */
	private void showProgress(String message) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
		}
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private boolean isAutorizationRequired (WmsServerDTO serverDTO){
		return serverDTO.getWmsServer().hasBasicAutorization();
	}
}
