/*
 * Turns local broadcasts whose action starts with "forrest:" into map UI: starting a map tool,
 * adding a dialog fragment, or launching an activity for result. The constructor registers the
 * receiver on the map component's local broadcast manager and recycle unregisters it, so events
 * arrive from construction until recycle is called. A subarea search goes through an options
 * dialog when an earlier search selection exists, or straight to the search-type dialog when none
 * does. The search-type dialog's items are enabled by a background count query that writes states
 * into the shared adapter field. A chosen type then starts the search activity with request code
 * 101.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.delegates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.j256.ormlite.dao.GenericRawResults;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.jalrovia.AllNotes;
import pl.com.jalrovia.RecommendationsActivity;
import pl.com.zalneren.StorageList;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.analytics.AnalyticsEventLogger;
import pl.com.norveno.android.apps.mlaslite8.R;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteMainActivity;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.sketches.adapters.SketchesPdfExtractor;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.MLasProForestInfoTool;
import pl.com.norveno.android.libs.mlasextension.maptools.SketchMapTool;
import pl.com.norveno.android.libs.mlasextension.maptools.SubareaInfoSearchResultHandler;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewMLasLite;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasCoordinatesMapTool;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * Manages forestinfo gui connections, shows search dialogs,  handles notes on map integration etc.
 *
 */
public class ForestGUIManager implements Recyclable
{
	private static final String TAG = ForestGUIManager.class.getSimpleName();

	/**
	 * Request codes passed to startActivityForResult so the caller can tell results apart; the
	 * recommendations branch reuses NOTE_SHOW_MAP_POSITION rather than a code of its own, and
	 * subarea search uses the literal 101.
	 */
	public static final int STORAGE_SHOW_MAP_POSITION = 103;
    public static final int NOTE_SHOW_MAP_POSITION = 102;
    public static final int SKETCHES_SHOW_MAP_POSITION = 104;

	/**
	 * Set only by recycle and reported by isRecycled; nothing else in this class reads it.
	 */
	private boolean recycled = false;

	/**
	 * Different branches cast this to MapView, cast it to MapViewMLasLite, and cast its context to
	 * Activity or MLasLiteMainActivity, so at runtime it must be all of these or the matching
	 * action throws ClassCastException.
	 */
	private final MapViewBase mapViewBase;
	/**
	 * Each branch compares the action to one of the eleven strings registered in the constructor;
	 * an action matching none of them does nothing.
	 */
	private BroadcastReceiver forestEventReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			// Anything outside the "forrest:" prefix is dropped before the comparisons; with the
			// constructor's filter only listed actions arrive, so this is a guard.
			if (! intentAction.startsWith("forrest:"))
			{
				return;
			}

			if (("forrest:forestInfo").equals(intent.getAction()))
			{
				// With a centerPoint extra the tool is built with true, installed on the map, and
				// only then asked for info at that screen position; without the extra it is built
				// with false and just installed.
				if(intent.hasExtra("centerPoint")) {
					MLasProForestInfoTool forestInfoSearchTool = new MLasProForestInfoTool(true);
					mapViewBase.executeCustomTool(forestInfoSearchTool);
					PointF touch = intent.getParcelableExtra("centerPoint");
					forestInfoSearchTool.showScreenPositionInfo(touch.x,touch.y);
				} else {
					MLasProForestInfoTool forestInfoSearchTool = new MLasProForestInfoTool(false);
					mapViewBase.executeCustomTool(forestInfoSearchTool);
				}
			}
			else if ("forrest:forestSearchByAddress".equals(intent.getAction()))
			{
				AdressForestSearchDialog adressForestSearchDialog  = new AdressForestSearchDialog();
				// The null check only catches a null mapViewBase; a non-MapView instance fails at
				// the cast first. commitAllowingStateLoss lets the dialog be added even after the
				// activity has saved state, at the cost of it not being restored.
				MapView mapView = (MapView) mapViewBase;
				if (mapView != null)
				{
					FragmentTransaction ft = mapView.getFragmentManager().beginTransaction();
					ft.add(adressForestSearchDialog, AdressForestSearchDialog.TAG);
					ft.commitAllowingStateLoss();
				} else {
					throw new IllegalStateException("MapView cannot be null reference.");
				}
			}
			else if (("forrest:notesList").equals(intent.getAction()))
			{
				// The notes list receives the vector database path, the licence request JSON and
				// the LITE app type. If preparing the licence throws, the trace is printed, the
				// licence extra is left out and the activity still starts.
				Intent i = new Intent(mapComponent.getAppContext(), AllNotes.class);
				i.putExtra("dbPath", AppProperties.getInstance().getVectorDbPath());
				// the notes list's sync logs in to the notes server with the licence request, as the recommendations list
				try {
					i.putExtra("licence", AppLicenseRegistrationModule.getInstance().prepareAppLicenseRegisterRequest().toString());
				} catch (JSONException | IOException e) {
					e.printStackTrace();
				}
				i.putExtra("key_app_type", ForestInfoActivity.AppType.LITE.toString());
				((Activity)mapViewBase.getContext()).startActivityForResult(i, NOTE_SHOW_MAP_POSITION);
			}
			else if (("forrest:storageList").equals(intent.getAction()))
			{
				// Same launch as the notes list but with no licence extra and with the storage
				// request code.
				Intent i = new Intent(mapComponent.getAppContext(), StorageList.class);
				i.putExtra("dbPath", AppProperties.getInstance().getVectorDbPath());
				i.putExtra("key_app_type", ForestInfoActivity.AppType.LITE.toString());
				((Activity)mapViewBase.getContext()).startActivityForResult(i, STORAGE_SHOW_MAP_POSITION);
			}
			else if (("forrest:forestSearch").equals(intent.getAction()))
			{
				// The context must be the main activity, and its handler is dereferenced without a
				// null check, so it must exist by the time this action arrives.
				MLasLiteMainActivity activit = (MLasLiteMainActivity) mapViewBase.getContext();
				SubareaInfoSearchResultHandler handler = activit.getSubareaSearchResultHandler();
				if (handler.getLastSearchSelectionId() != null)
				{

					// A remembered selection id means there is something to show, clear or refine,
					// so the options dialog is offered instead of a fresh search.
					showSubareaInfoSearchOptions(activit, handler, mapComponent);

				} else
				{
					// No earlier selection, so the search-type dialog opens in NEW mode directly.
					showSubareaInfoSearchDialog(activit, ForestInfoSearchActivity.SearchResult.NEW);
				}
			}
			else if (("forrest:removeSelection").equals(intent.getAction()))
			{
				((MapViewMLasLite)mapViewBase).setForestInfoSearchButtonSelection(false);
			}
			else if (("forrest:startCoordinateTool").equals(intent.getAction()))
			{
				// The coordinates tool is installed first; the touch point is optional and set
				// only when the broadcast carries centerPoint.
				MLasCoordinatesMapTool coordinatesMapTool = new MLasCoordinatesMapTool();
				mapViewBase.executeCustomTool(coordinatesMapTool);

				if (intent.hasExtra("centerPoint"))
				{
					PointF touch = intent.getParcelableExtra("centerPoint");
					coordinatesMapTool.setTouchPoint(touch.x, touch.y);
				}

			}
            else if (("forrest:sktechesList").equals(intent.getAction()))
            {
                // The sketches list is launched with no extras.
                Intent i = new Intent(mapComponent.getAppContext(), MLasLiteSketchesActivity.class);

                ((Activity)mapViewBase.getContext()).startActivityForResult(i, SKETCHES_SHOW_MAP_POSITION);
            }
            else if (("forrest:showSktech").equals(intent.getAction()))
            {
                // hasExtra is checked first, so the -1 default is never what reaches
                // SketchMapTool.
                if (intent.hasExtra("sketchMapToolSketchId"))
                {
                    SketchMapTool sketchMapTool = new SketchMapTool(intent.getLongExtra("sketchMapToolSketchId", -1));
                    mapViewBase.executeCustomTool(sketchMapTool);
                }
            }
			else if (("forrest:showSktechPdf").equals(intent.getAction()))
			{
				if (intent.hasExtra("forestSketchId"))
				{
					// Extracts the PDF of the given sketch from the sketch database into the
					// external cache directory; a null result or a file that does not exist leads
					// to the failure toast below.
					File dest = SketchesPdfExtractor.extractPdf(new MLasLiteSketchesDb().getSketchDb(), mapViewBase.getContext().getExternalCacheDir(), intent.getLongExtra("forestSketchId",-1L));

					if (dest != null && dest.exists())
					{
						// The picker gets the file path, the PDF MIME type and viewFile=true
						// through its arguments bundle.
						ShareIntentPicker shareIntentPicker = new ShareIntentPicker();
						Bundle arguments = new Bundle();
						arguments.putString("fileUriKey", dest.getAbsolutePath());
						arguments.putString("fileMimePicker", "application/pdf");
						arguments.putBoolean("viewFile", true);
						shareIntentPicker.setArguments(arguments);

						MapView mapView = (MapView) mapViewBase;
						if (mapView != null)
						{
							// Added under the tag "intent_picker_dialog_fragment", with the same
							// state-loss-tolerant commit as the address search dialog.
							mapView.getFragmentManager().beginTransaction().add(shareIntentPicker, "intent_picker_dialog_fragment").commitAllowingStateLoss();
						} else
						{
							throw new IllegalStateException("MapView cannot be null reference.");
						}


					} else
					{
						Toast.makeText(mapViewBase.getContext(), R.string.sketch_extract_pdf_failed, Toast.LENGTH_LONG).show();
					}

				}
			}
            else if (("forrest:recommendationList").equals(intent.getAction()))
            {
                // Launched with the database path, the licence JSON and the LITE app type, like
                // the notes list, and with the same request code.
                Intent i = new Intent(mapComponent.getAppContext(), RecommendationsActivity.class);
                JSONObject jsonLicense = null;
                AppLicenseRegistrationModule appLicenseRegistrationModule = AppLicenseRegistrationModule.getInstance();
                try
                {
                    jsonLicense = appLicenseRegistrationModule.prepareAppLicenseRegisterRequest();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                i.putExtra("dbPath", AppProperties.getInstance().getVectorDbPath());
                i.putExtra("licence", jsonLicense.toString());
                i.putExtra("key_app_type", ForestInfoActivity.AppType.LITE.toString());
                ((Activity)mapViewBase.getContext()).startActivityForResult(i, NOTE_SHOW_MAP_POSITION);
            }
		}
	};

	/**
	 * Supplies the app context, the local broadcast manager, the selection layer, the GPS
	 * component and map extent control used throughout.
	 */
	private final MapComponent mapComponent;
	/**
	 * Records which search type was picked in the search-type dialog.
	 */
	private final AnalyticsEventLogger analyticsEventLogger;

	/**
	 * Registration happens here, so broadcasts reach this instance as soon as it is built; recycle
	 * must be called to stop them.
	 */
	public ForestGUIManager(MapViewBase mapViewBase, MapComponent mapComponent)
	{
		this.mapViewBase = mapViewBase;
		this.mapComponent = mapComponent;

		IntentFilter filterMLas = new IntentFilter(("forrest:forestInfo"));
		filterMLas.addAction(("forrest:forestSearch"));
		filterMLas.addAction(("forrest:forestSearchByAddress"));
		filterMLas.addAction(("forrest:notesList"));
		filterMLas.addAction(("forrest:sktechesList"));
		filterMLas.addAction(("forrest:showSktech"));
        filterMLas.addAction(("forrest:showSktechPdf"));
		filterMLas.addAction(("forrest:recommendationList"));
		filterMLas.addAction(("forrest:storageList"));
		filterMLas.addAction(("forrest:removeSelection"));
		filterMLas.addAction(("forrest:startCoordinateTool"));
		mapComponent.getLocalBroadcastManager().registerReceiver(forestEventReceiver, filterMLas);
		analyticsEventLogger = new AnalyticsEventLogger(mapViewBase.getContext());
	}

	@Override
	public boolean isRecycled()
	{
		return recycled;
	}

	@Override
	public void recycle()
	{
		// Unregisters from the same local broadcast manager used for registration, then marks the
		// instance recycled.
		mapComponent.getLocalBroadcastManager().unregisterReceiver(forestEventReceiver);
		recycled = true;
	}

	/**
	 * Five search types in a fixed order; the enum stored as each item's tag is what becomes the
	 * search type extra. The status query yields states only for parcel, plan system and wood
	 * stock, keyed by their localized names.
	 */
	private ActionItem[] getAvailableSearchTypes(Context context)
	{
		ActionItem[] actionItems = {
				new ActionItem(
						pl.com.norveno.android.libs.mlasextension.R.drawable.forestinfo_icon_inventory,
						ResourcesHelper.getStringIdForEnum(context,
							ForestInfoSearchActivity.SearchType.SEARCH_SUBAREA),
						ForestInfoSearchActivity.SearchType.SEARCH_SUBAREA),
				new ActionItem(
						pl.com.norveno.android.libs.mlasextension.R.drawable.forestinfo_icon_parcel,
						ResourcesHelper.getStringIdForEnum(context,
							ForestInfoSearchActivity.SearchType.SEARCH_PARCEL),
						ForestInfoSearchActivity.SearchType.SEARCH_PARCEL),
				new ActionItem(
						pl.com.norveno.android.libs.mlasextension.R.drawable.forestinfo_icon_plan_system,
						ResourcesHelper.getStringIdForEnum(context,
							ForestInfoSearchActivity.SearchType.SEARCH_PLANSYSTEM),
						ForestInfoSearchActivity.SearchType.SEARCH_PLANSYSTEM),
				new ActionItem(
						pl.com.norveno.android.libs.mlasextension.R.drawable.forestinfo_icon_wood_stock,
						ResourcesHelper.getStringIdForEnum(context,
							ForestInfoSearchActivity.SearchType.SEARCH_WOODSTOCK),
						ForestInfoSearchActivity.SearchType.SEARCH_WOODSTOCK),
				new ActionItem(
						pl.com.norveno.android.libs.mlasextension.R.drawable.forestinfo_icon_szkic,
						ResourcesHelper.getStringIdForEnum(context,
							ForestInfoSearchActivity.SearchType.SEARCH_SKETCH),
						ForestInfoSearchActivity.SearchType.SEARCH_SKETCH),
		};
		return actionItems;
	}
	/**
	 * Shared by both dialogs and replaced each time one is built; the status task writes into
	 * whichever adapter is here when it finishes, and the search-type click handler reads states
	 * from this field.
	 */
	ActionItemAdapter adapter = null;


	/**
	 * Holds the most recently started status task; nothing here cancels or reads it afterwards.
	 */
	SearchTypesStatus searchTypesStatusTask;

	/**
	 * The item order here is the position contract for the switch below: 0 table, 1 zoom to
	 * selection, 2 remove selection, 3 new search, 4 intersect, 5 append, 6 subtract.
	 */
	private void showSubareaInfoSearchOptions(final Context context, final SubareaInfoSearchResultHandler subareaSearchHandler, final MapComponent mapComponent)
	{
		ActionItem actionItems[] = new ActionItem[]{
				new ActionItem(
						pl.com.norveno.android.libs.mlasextension.R.drawable.forestinfo_resulttable_on,
						context.getString(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_option_show_table)),
				new ActionItem(pl.com.jalrovia.R.drawable.zoom_to_selection,
						context.getString(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_option_show_selection)),
				new ActionItem(pl.com.norveno.android.libs.mlasextension.R.drawable.remove_selection,
						context.getString(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_option_remove_selection)),
				new ActionItem(pl.com.norveno.android.libs.mlasextension.R.drawable.new_search, context.getString(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_option_new_search)),
				new ActionItem(pl.com.norveno.android.libs.mlasextension.R.drawable.search_in_selection,
						context.getString(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_option_intersect_results)),
				new ActionItem(pl.com.norveno.android.libs.mlasextension.R.drawable.add_to_selection,
						context.getString(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_option_append_results)),
				new ActionItem(pl.com.norveno.android.libs.mlasextension.R.drawable.remove_from_selection,
						context.getString(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_option_remove_results)),
		};

		// Replacing the shared adapter means a status task still running from an earlier
		// search-type dialog applies its states to this options adapter when it completes.
		adapter = new ActionItemAdapter(context, Arrays.asList(actionItems), Integer.valueOf(pl.com.jaldetra.pdfprint.R.dimen.map_button_size_forced_small), null);

		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_toolbar_title).setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which is the clicked list position, mapped by the order of actionItems; a
				// position outside 0 to 6 is ignored.
				switch (which)
				{
					case 0:
						showRecentSearchInfoResults(subareaSearchHandler);
						break;
					case 1:
						showSelectionOnMap(mapComponent);
						break;
					case 2:
						removeSelection(subareaSearchHandler, mapComponent);
						break;
					case 3:
						showSubareaInfoSearchDialog(context, ForestInfoSearchActivity.SearchResult.NEW);
						break;
					case 4:
						showSubareaInfoSearchDialog(context, ForestInfoSearchActivity.SearchResult.INTERSECT);
						break;
					case 5:
						showSubareaInfoSearchDialog(context, ForestInfoSearchActivity.SearchResult.APPEND);
						break;
					case 6:
						showSubareaInfoSearchDialog(context, ForestInfoSearchActivity.SearchResult.SUBSTRACT);
						break;

					default:
						break;
				}
			}
		}).setNeutralButton(pl.com.norveno.android.libs.R.string.close, null).create();

		alertDialog.setCanceledOnTouchOutside(true);
		if (alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}
		alertDialog.show();
	}

	private void showSelectionOnMap(MapComponent mapComponent)
	{
		// With no selection extent nothing happens, not even a redraw.
		MapExtent selectionExtent = mapComponent.getSelectionLayerManager().getSelectionExtent();
		if (selectionExtent != null)
		{
			mapComponent.setMapExtent(selectionExtent, -1.0);
			// Tracking is switched off only when localization is on, then the map is redrawn at
			// the new extent.
			if (mapComponent.getGpsComponent().isLocalizationEnabled())
			{
				mapComponent.getGpsComponent().setTrackingEnabled(false);
			}
			mapComponent.invalidateMapView();
		}
	}

	private void showRecentSearchInfoResults(SubareaInfoSearchResultHandler subareaSearchHandler)
	{
		subareaSearchHandler.showLastSubareaSearchResults();
	}

	private void removeSelection(SubareaInfoSearchResultHandler subareaSearchHandler, MapComponent mapComponent)
	{
		// Clears both the handler's remembered selection id and the map's selection layer;
		// afterwards the forestSearch action goes straight to a NEW search because the id is null.
		subareaSearchHandler.clearLastSearchSelection();
		mapComponent.getSelectionLayerManager().clearSelection();
	}

	/**
	 * Pokazuje opcje filtrowania subarea
	 */
	private void showSubareaInfoSearchDialog(final Context context, final ForestInfoSearchActivity.SearchResult searchResult)
	{
		// A fresh adapter is built and the status query started before the dialog shows, so the
		// dialog first appears with the adapter's initial states, which change when the task
		// finishes.
		adapter = new ActionItemAdapter(context, Arrays.asList(getAvailableSearchTypes(context)), Integer.valueOf(pl.com.jaldetra.pdfprint.R.dimen.map_button_size_forced_small), null);

		searchTypesStatus();

		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(pl.com.norveno.android.libs.mlasextension.R.string.title_forest_info_search).setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Disabled items only show a toast. The tag is read from the dialog's own list
				// adapter, while the state is read from the shared field; the two are the same
				// object unless the field was replaced meanwhile.
				if(adapter.getItem(which).getState()){
					startSubareaSearchForType(context, ((ActionItem) ((AlertDialog) dialog).getListView().getAdapter().getItem(which)).tag.toString(), searchResult);
					analyticsEventLogger.logItemSelected(adapter.getItem(which).titleResource, "Menu wyszukiwania wydziele\u0144");
				}
				else{
					Toast.makeText(context, R.string.option_unavailable, Toast.LENGTH_LONG).show();
				}
			}
		}).setCancelable(true).setNeutralButton(pl.com.norveno.android.libs.R.string.close, null).create();

		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	private void searchTypesStatus(){
		Log.d(TAG, "Enable/disable ActionItems controls");
		// THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of queuing on the
		// serial default executor.
		searchTypesStatusTask = new SearchTypesStatus();
		searchTypesStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Counts rows in the data tables behind three search types in the background, then, on the UI
	 * thread, turns each count into an enabled or disabled state on the shared adapter.
	 */
	private class SearchTypesStatus extends AsyncTask<Void, Void, HashMap<String, Boolean>>{

		@Override
		protected HashMap<String, Boolean> doInBackground(Void... params)
		{
			HashMap<String, Boolean> results = new HashMap<>();
			try {
				// Column aliases are the search type names, so the counts map directly to adapter item states
				String sql = "SELECT " +
						"(SELECT COUNT(*) FROM f_parcel) + (SELECT COUNT(*) FROM f_community) + (SELECT COUNT(*) FROM f_parcel_land_use) as \"" + ResourcesHelper.getStringForEnum(mapComponent.getAppContext(), ForestInfoSearchActivity.SearchType.SEARCH_PARCEL) + "\"," +
						"(SELECT COUNT(*) FROM f_object_measures) as \"" + ResourcesHelper.getStringForEnum(mapComponent.getAppContext(), ForestInfoSearchActivity.SearchType.SEARCH_PLANSYSTEM) + "\"," +
						"(SELECT COUNT(*) FROM c_wood_head) as \"" + ResourcesHelper.getStringForEnum(mapComponent.getAppContext(), ForestInfoSearchActivity.SearchType.SEARCH_WOODSTOCK) + "\"";
				// The raw query goes through the FArodes DAO on the default database path and
				// returns one row with one count per alias.
				GenericRawResults<String[]> query = new DatabaseOpenHelper(AMLDatabase.getDbPathDefault(), 17).getDao(FArodes.class).queryRaw(sql);
				String[] result = query.getFirstResult();
				String[] columns = query.getColumnNames();

				// Column i pairs with value i. For example, 3 parcels, 0 communities and 2
				// land-use rows give 5 for the parcel key, which maps to true, while 0 object
				// measures maps plan system to false.
				for(int i = 0; i< result.length; i++){
					results.put(columns[i], Integer.valueOf(result[i]) > 0 );
				}
			} catch (SQLException e) {
				// An SQL error is rethrown unchecked, so it does not turn into a set of disabled
				// states.
				throw new RuntimeException("Database query error", e);
			}
			return results;
		}

		@Override
		protected void onPostExecute(HashMap<String, Boolean> statuses)
		{
			// States are applied only if an adapter exists; keys are localized names, so the
			// adapter has to match items by that same text.
			if (adapter != null )
			{
				adapter.setStates(statuses);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Passes the default database path, the type string, the result mode and the LITE app type;
	 * the earlier selection id is added whenever one exists, whatever the mode, including NEW.
	 */
	private void startSubareaSearchForType(Context context, String type, ForestInfoSearchActivity.SearchResult searchResrult)
	{
		Intent i = new Intent(context, ForestInfoSearchActivity.class);
		i.putExtra("key_db_path", AMLDatabase.getDbPathDefault());
		i.putExtra("forest_info_search_type", type);
		i.putExtra("forest_info_search_result", searchResrult.toString());
		i.putExtra("key_app_type", ForestInfoSearchActivity.AppType.LITE.toString());

		// The context must be the main activity, since both the selection id and
		// startActivityForResult are taken from it.
		MLasLiteMainActivity mainActivity = ((MLasLiteMainActivity) context);
		if (mainActivity.getSubareaSearchResultHandler() != null
				&& mainActivity.getSubareaSearchResultHandler().getLastSearchSelectionId() != null)
		{
			i.putExtra("key_last_selection_id",
					mainActivity.getSubareaSearchResultHandler().getLastSearchSelectionId()
							.longValue());
		}
		// Uses the literal request code 101, distinct from the 102 to 104 constants above.
		mainActivity.startActivityForResult(i, 101);
	}
}
