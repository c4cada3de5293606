/*
 * Lets the user choose which layers of a cloud service to download. onCreateView takes the service
 * name, URLs, geometry WKT and srid from the arguments, or from saved state after recreation. It
 * then posts a JSON request built from the geometry to the layers-list URL through one static
 * client. responseHandler parses the answer, swaps the loading view for the layer list and fills
 * the adapter, putting back any saved selection. Every selection change, from a row or from the
 * select-all checkbox, recomputes the estimated size, which enables the download button and sets
 * the size flag checked by onClick. Download starts TCloudImportActivity with the chosen layer
 * names.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.mapdata.osm.remote.RequestLayersJsonCreator;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.TCloudImportActivity;
import pl.com.norveno.android.libs.mlas.fragments.utils.TCloudLayerAdapter;
import pl.com.norveno.android.libs.mlas.fragments.utils.TCloudLayerAdapter.TCloudLayerSelectionChangeListener;
import pl.com.norveno.android.tcloud.TCloudServiceLayersParser;
import pl.com.norveno.android.tcloud.TCloudServiceLayersResponse;
import pl.com.norveno.android.view.LoadingScreenView;

/**
 * Fragment for selecting layers to download, after user selects TCloudService
 */
public class TCloudServiceLayerSelectionFragment extends Fragment implements View.OnClickListener,
        TCloudLayerSelectionChangeListener, OnCheckedChangeListener {

    private static final String TAG = TCloudServiceLayerSelectionFragment.class.getSimpleName();
    /**
     * A static client is shared by every instance, so the timeout set below and cancelAllRequests
     * in onClick apply to all of them.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private LoadingScreenView loadingView;
    private View mainView;
    private String serviceName;
    private String layersListUrl;
    private String dataDownloadUrl;
    private TCloudLayerAdapter tCloudLayerAdapter;
    private CheckBox selectAllCheckbox;
    private ListView tCloudLayersList;
    private TextView estDownloadTotalSize;
    /**
     * Null until a successful response arrives. updateEstimatedDownloadSize unboxes it.
     */
    private Long baseDownloadSize;
    private Button downloadButton;
    private String estDownloadSizeTemplate;
    private String geometryWkt;
    private int wktSrs;
    /**
     * Set only by updateEstimatedDownloadSize. When true, the download click shows a toast instead
     * of starting the import.
     */
    private boolean packageTooLarge;
    /**
     * Layer names saved before recreation, handed to the adapter so the reloaded list keeps the
     * earlier choice.
     */
    private String[] retainedSavedLayers;
    private static final String SELECTED_LAYERS_PARAM ="selectedLayers";
    public final static String SERVICE_NAME_PARAM = "serviceName";
    public final static String LAYERS_LIST_URL_PARAM = "layersListUrl";
    public final static String DATA_DOWNLOAD_URL_PARAM = "dataDownloadUrl";
    private static final int CONNECT_TIMEOUT = 120000;

    // 150 MB
    private static final long MAX_PACKAGE_DOWNLOAD_SIZE = 15728640 * 10L;

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// These keys must match the ones read in onCreateView, because saved state is read there
    	// in place of the arguments.
    	outState.putString(SERVICE_NAME_PARAM, serviceName);
        outState.putString(LAYERS_LIST_URL_PARAM, layersListUrl);
        outState.putString(DATA_DOWNLOAD_URL_PARAM, dataDownloadUrl);
        outState.putString("geometryWkt", geometryWkt);
        outState.putInt("srid", wktSrs);
        outState.putStringArray(SELECTED_LAYERS_PARAM, tCloudLayerAdapter.getSelectedLayersAsArray());

        super.onSaveInstanceState(outState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        Bundle params;
		View layerSelectionView = inflater.inflate(R.layout.fragment_cloud_service_layer_selection, container, false);
		downloadButton = layerSelectionView.findViewById(R.id.download);
        layerSelectionView.findViewById(R.id.back_to_map).setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		selectAllCheckbox = layerSelectionView.findViewById(R.id.select_all);
        tCloudLayersList = layerSelectionView.findViewById(R.id.tcloud_layers);

        estDownloadTotalSize = layerSelectionView.findViewById(R.id.est_download_size);
        loadingView = layerSelectionView.findViewById(R.id.loading_layers_view);
        mainView = layerSelectionView.findViewById(R.id.main_layers_view);
        estDownloadSizeTemplate = getString(R.string.tcloud_est_download_size);

        // After recreation the saved bundle is used, since it holds the same keys as the
        // arguments.
        if (savedInstanceState == null) {
            params = getArguments();
        } else {
            params = savedInstanceState;
        }

        if (params != null) {
            layersListUrl = params.getString(LAYERS_LIST_URL_PARAM);
            dataDownloadUrl = params.getString(DATA_DOWNLOAD_URL_PARAM);
            serviceName = params.getString(SERVICE_NAME_PARAM);
            geometryWkt = params.getString("geometryWkt");
            // A missing "srid" key yields 0.
            wktSrs = params.getInt("srid");
        }

        if (savedInstanceState != null) {
        	retainedSavedLayers = savedInstanceState.getStringArray(SELECTED_LAYERS_PARAM);
        }

        tCloudLayerAdapter = new TCloudLayerAdapter(getActivity(), this);

        // The loading message template takes the service name as its one format argument.
        loadingView.setMessage(String.format(Locale.getDefault(), getString(R.string.tcloud_loading_layers), serviceName));
        loadingView.setOnClickListener(this);

        // If the request JSON or its entity cannot be built, no request is sent and the loading
        // view shows the error without progress.
        try {
            String json = RequestLayersJsonCreator.createRequest(geometryWkt, wktSrs);
            StringEntity jsonEntity = new StringEntity(json);
            client.setTimeout(CONNECT_TIMEOUT);
            client.post(getActivity(), layersListUrl, jsonEntity, "application/json", responseHandler);
        } catch (UnsupportedEncodingException | JSONException e) {
            loadingView.setMessageNoProgress(getString(R.string.tcloud_layers_error));
        }

		return layerSelectionView;
	}

    @Override
    public void onResume() {
        super.onResume();
        // The select-all listener is attached only while resumed, so state restoration before this
        // point cannot trigger selectAll or deselectAll.
        selectAllCheckbox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onPause() {
        selectAllCheckbox.setOnCheckedChangeListener(null);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        Intent importResultIntent;
        if (view.getId() == R.id.back_to_map) {
            getActivity().finish();
        } else if (view.getId() == R.id.download) {
            if (packageTooLarge) {
                Toast.makeText(getActivity(), R.string.tcloud_package_too_large, Toast.LENGTH_SHORT).show();
            } else {
                importResultIntent = new Intent(getActivity(), TCloudImportActivity.class);
                importResultIntent.putExtra(DATA_DOWNLOAD_URL_PARAM, dataDownloadUrl);
                importResultIntent.putExtra("geometryWkt", geometryWkt);
                importResultIntent.putExtra("srid", wktSrs);
                importResultIntent.putExtra("layersList", tCloudLayerAdapter.getSelectedLayersAsArray());
                startActivity(importResultIntent);
            }
        } else if (view.getId() == R.id.cancel) {
            // This cancels every pending request on the shared client, not only the one started
            // here, before finishing.
            client.cancelAllRequests(true);
            getActivity().finish();
        }
    }

    /**
     * This field is initialised before onCreateView runs, so it exists when the post passes it as
     * the callback.
     */
    private JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            TCloudServiceLayersParser parser = new TCloudServiceLayersParser();
            try {
                TCloudServiceLayersResponse layersResponse = parser.parseServiceResponse(response);
                loadingView.setVisibility(View.GONE);
                mainView.setVisibility(View.VISIBLE);
                baseDownloadSize = layersResponse.getBasePackageSize();
                tCloudLayerAdapter.clear();
                // retainedSavedLayers is null on first creation, so there is no saved selection to
                // restore.
                tCloudLayerAdapter.addAll(layersResponse.getLayerList(), retainedSavedLayers);
                tCloudLayersList.setAdapter(tCloudLayerAdapter);
                tCloudLayersList.setOnItemClickListener(tCloudLayerAdapter);
                updateEstimatedDownloadSize();
            } catch (JSONException e) {
                // The same added-to-activity check as in onFailure applies when parsing fails.
                if (isAdded()) showErrorMessage(getString(R.string.tcloud_layers_error));
            }
        }

        // A fragment left before the answer came has no context for its strings any more, so an
        // error that comes late is not shown.
        @Override
        public void onFailure(int statusCode,
                              Header[] headers,
                              String responseString,
						      Throwable throwable) {
            if (isAdded()) showErrorMessage(getString(R.string.tcloud_layers_error));
        }

        @Override
        public void onFailure(int statusCode,
                              Header[] headers,
                              Throwable throwable,
                              JSONObject errorResponse) {
            if (isAdded()) showErrorMessage(getString(R.string.tcloud_layers_error));
        }
    };

    /**
     * For example, a base of 100000000 plus 60000000 of selected layers gives 160000000 bytes.
     * That exceeds 157286400, so the flag is set while the button stays enabled.
     */
    private void updateEstimatedDownloadSize() {
        long downloadSize = baseDownloadSize + tCloudLayerAdapter.getSelectedLayersSumSize();
        String readableSize = SizePresenter.humanReadableByteCount(downloadSize);
        String estDownloadSizeText = String.format(Locale.getDefault(), estDownloadSizeTemplate, readableSize);
        estDownloadTotalSize.setText(estDownloadSizeText);
        // The button depends only on whether any layer is selected. The size limit is enforced
        // separately in onClick.
        downloadButton.setEnabled(tCloudLayerAdapter.isAnyLayerSelected());
        packageTooLarge = (downloadSize > MAX_PACKAGE_DOWNLOAD_SIZE);
    }

    private void showErrorMessage(String errorMessage) {
        loadingView.setMessageNoProgress(errorMessage);
    }

    @Override
    public void onSelectionChanged(boolean allSelected) {
        // Without detaching, setChecked(false) after the user unticks one layer would call
        // onCheckedChanged and deselect every layer.
        selectAllCheckbox.setOnCheckedChangeListener(null);
        selectAllCheckbox.setChecked(allSelected);
        selectAllCheckbox.setOnCheckedChangeListener(this);
        updateEstimatedDownloadSize();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            tCloudLayerAdapter.selectAll();
        } else {
            tCloudLayerAdapter.deselectAll();
        }

        // The adapter is notified and the list views are invalidated so that the visible rows
        // redraw their checked state after a bulk change.
        tCloudLayerAdapter.notifyDataSetChanged();
        tCloudLayersList.invalidateViews();
        updateEstimatedDownloadSize();
    }
}
