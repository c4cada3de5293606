/*
 * Shows the goto objects in a dialog. The user can filter the list, add an object from typed
 * coordinates or from the current GPS fix, switch the visibility of all objects, remove all of
 * them, or tap one to select it on the map. The dialog builds a GotoObjectsListAdapter over the
 * shared GotoObjectMapComponent and serves as its feedback target, so row actions in the adapter
 * call back here to update the all-visible button or to close the dialog. A local broadcast
 * receiver is registered while the dialog is built and unregistered on dismiss; it reloads the
 * list when a "goto:refreshGotoList" broadcast arrives. Each search edit starts a background
 * SelectionLoader that scrolls the list to the currently selected object.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

/**
 * Main dialog for GotoPoint tool.
 */
public class GotoObjectListDialog extends AppCompatDialogFragment implements View.OnClickListener,
        View.OnLongClickListener, AdapterView.OnItemClickListener, GotoObjectsListAdapter.GotoListAdapterFeedback {

	public static final String TAG = GotoObjectListDialog.class.getSimpleName();
	/**
	 * Set to null on dismiss so that a SelectionLoader finishing late leaves the list alone.
	 */
	private ListView itemsList;
    private GotoObjectsListAdapter listAdapter;
	/**
	 * Map component that holds the goto objects; every action of this dialog and of its adapter
	 * goes through it.
	 */
	private GotoObjectMapComponent gotoPointComponent;
	private ImageButton allVisibleButton;
	private ClearableSearchEditText editText;
	/**
	 * Non-null only between onCreateDialog and onDismiss; the null check in onDismiss keeps the
	 * receiver from being unregistered twice.
	 */
	private GotoListBroadcastReceiver broadcastReceiver;
	private LocalBroadcastManager broadcastManager;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		broadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplication());
		broadcastReceiver = new GotoListBroadcastReceiver();
		// Registered before the view is built and paired with the unregister in onDismiss; only
		// the refresh action passes this filter.
		broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("goto:refreshGotoList"));

		// Must be fetched before the adapter is created, because the adapter constructor reads the
		// selection and the object list from it.
		gotoPointComponent = MapComponent.getInstance()
				.getMapViewComponents().getComponent(GotoObjectMapComponent.class);

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No listener is given, so the Close button only dismisses the dialog.
		DialogInterface.OnClickListener dialogOnClickListener = null;
		View view = inflater.inflate(R.layout.goto_object_list_dialog, null);

        editText = view.findViewById(R.id.ic_search);
        // Accepts only ASCII letters, digits and spaces. Returning the source keeps the inserted
        // text, and returning an empty string drops it. Typing "a" is kept, while typing "é" or
        // pasting "ab-c" inserts nothing, because the whole inserted chunk must match.
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // Deletions arrive with an empty source and pass through unchanged.
                if (source.equals("")) { // for backspace
                    return source;
                }
                if (source.toString().matches("[a-zA-Z0-9 ]+")) {
                    return source;
                }
                return "";
            }
        }});
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The selection scroll and the list reload both use the current text, so the list
                // shows only matching objects and scrolls to the selected one if it is among them.
                // listAdapter is assigned further down, which is enough because text changes come
                // only after the dialog exists.
                new SelectionLoader(s.toString()).execute();
                listAdapter.refreshObjectsList(s.toString());
            }
        });

		// Each toolbar button gets the long-click handler, which toasts the button's content
		// description.
		view.findViewById(R.id.goto_point_list_add_point_coords).setOnClickListener(this);
		view.findViewById(R.id.goto_point_list_add_point_coords).setOnLongClickListener(this);
		allVisibleButton = view.findViewById(R.id.goto_point_list_visibility_switch);
		allVisibleButton.setOnClickListener(this);
		allVisibleButton.setOnLongClickListener(this);
		view.findViewById(R.id.goto_point_list_remove_all).setOnClickListener(this);
		view.findViewById(R.id.goto_point_list_remove_all).setOnLongClickListener(this);

		builder.setNeutralButton(R.string.close, dialogOnClickListener);
		builder.setView(view);
		builder.setTitle(R.string.goto_point_list_dialog_title);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		// Passes this dialog as feedback, so row actions can update the visibility button and
		// close the dialog.
		listAdapter = new GotoObjectsListAdapter(gotoPointComponent, (AppCompatActivity) getActivity(), this);

        itemsList = view.findViewById(R.id.goto_objects_list);
        // The empty view appears whenever the adapter has no rows, including when the search text
        // matches nothing.
        itemsList.setEmptyView(view.findViewById(R.id.list_item_empty_message));
        itemsList.setAdapter(listAdapter);
        itemsList.setOnItemClickListener(this);

        // Initial scroll to the selected object, with no filter.
        new SelectionLoader("").execute();

		// Runs only here, after both listAdapter and allVisibleButton are assigned, since it uses
		// both.
		refreshAllVisibleButtonState();
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clearing the list makes a pending SelectionLoader see null in onPostExecute and skip
		// scrolling.
		itemsList = null;
		if (broadcastReceiver != null) {
			broadcastManager.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		super.onDismiss(dialog);
	}

	@Override
	public void refreshAllVisibleButtonState() {
		// Shows the visible icon when the visible count equals the total. This also holds when
		// there are no objects, since 0 equals 0.
		allVisibleButton.setImageResource(areAllObjectsVisible() ? R.drawable.ic_visibility_black : R.drawable.ic_visibility_off_black);
		// Reloads the full list without the search text.
		listAdapter.refreshObjectsList();
	}

    @Override
    public void dismissGoToListDialog(){
        dismiss();
    }

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.goto_point_list_add_point_coords) {
			PopupMenu popup = new PopupMenu(getActivity(), v);
			MenuInflater inflater1 = popup.getMenuInflater();
			inflater1.inflate(R.menu.goto_add_new_options_menu, popup.getMenu());

			try {
				// Looks up PopupMenu's private mPopup helper by reflection and calls its
				// setForceShowIcon(true) so the menu items draw their icons. If no field has that
				// name, nothing happens. If the lookup or the call throws, the exception is
				// printed and the menu shows without icons.
				for (Field field : popup.getClass().getDeclaredFields()) {
					if ("mPopup".equals(field.getName())) {
						field.setAccessible(true);
						Object menuPopupHelper = field.get(popup);
						Class<?> classPopupHelper = Class.forName(menuPopupHelper
								.getClass().getName());
						Method setForceIcons = classPopupHelper.getMethod(
								"setForceShowIcon", boolean.class);
						setForceIcons.invoke(menuPopupHelper, true);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getItemId() == R.id.goto_object_add_from_coords) {
						showAddPointCoordsDialog();
					} else if (item.getItemId() == R.id.goto_object_add_from_gps) {
						addPointFromGpsLocation(getActivity());
					}
					return false;
				}
			});
			popup.show();

		} else if (v.getId() == R.id.goto_point_list_visibility_switch) {
			// Acts only when the adapter has rows; that count covers the current, possibly
			// filtered, rows, while the switch applies to every object. With 3 objects of which 2
			// are visible, areAllObjectsVisible is false, so all 3 become visible; pressing again
			// hides all 3.
			if (listAdapter.getCount() > 0) {
				gotoPointComponent.setAllObjectsVisibility(!areAllObjectsVisible());
				// Clears the row highlight, since the selected object may have just been hidden.
				listAdapter.setSelectedObject(null);
				refreshAllVisibleButtonState();
			}
		} else if (v.getId() == R.id.goto_point_list_remove_all) {
			if (listAdapter.getCount() > 0) {
				showRemoveAllPointsDialog();
			}
		}
	}

	private void showAddPointCoordsDialog() {
		// Opens nothing when the component refuses a new object.
		if (!gotoPointComponent.checkIfNewObjectCanBeAdded()) {
			return;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		GotoPointAddCoordsDialog newFrag = new GotoPointAddCoordsDialog();
		ft.add(newFrag, GotoPointAddCoordsDialog.TAG);
		// Lets the transaction go through even after the activity state was saved, though the
		// fragment is then not restored with that state.
		ft.commitAllowingStateLoss();
	}

	private void addPointFromGpsLocation(Context context) {
		GpsMapComponent gpsComp = MapComponent.getInstance().getGpsComponent();
		// Two guards: GPS localization must be on, and the last packet must exist and be valid.
		// Each failure shows its own long toast.
		if (!gpsComp.isLocalizationEnabled()) {
			Toast.makeText(
					context,
					R.string.goto_point_list_warning_gps_location_is_disabled,
					Toast.LENGTH_LONG).show();
			return;
		}
		GpsPacketData lastGpsPacket = gpsComp.getLastGpsPacket();
		if (lastGpsPacket == null || !lastGpsPacket.isValid) {
			Toast.makeText(
					context,
					R.string.goto_point_list_warning_gps_location_packet_is_invalid,
					Toast.LENGTH_LONG).show();
			return;
		}
		// Coordinates are passed as longitude, then latitude, with the WGS84 srid; the list is
		// then reloaded to show the new object.
		gotoPointComponent.addRealCoords(SpatialReferenceSystem.WGS84.srid,
				lastGpsPacket.longitude, lastGpsPacket.latitude);
      listAdapter.refreshObjectsList();
	}

	/**
	 * Returns false without showing anything when the component holds no objects, and true once
	 * the confirmation is shown. Removal happens only on the positive button.
	 */
	public boolean showRemoveAllPointsDialog() {
		if (gotoPointComponent.getGotoObjectsCount() == 0) {
			return false;
		}

		AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
				.setIcon(R.drawable.ic_action_warning)
				.setTitle(R.string.dialog_title_remove)
				.setMessage(R.string.goto_point_tool_question_remove_all_points)
				.setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotoPointComponent.removeAllObjects();
                  listAdapter.refreshObjectsList();
					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return true;
	}

	@Override
	public boolean onLongClick(View v) {
		Toast.makeText(getActivity(), v.getContentDescription(),
				Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Compares the component's counts over all objects, not the adapter's rows.
	 */
	private boolean areAllObjectsVisible() {
		return gotoPointComponent.getVisibleObjectCount() == gotoPointComponent.getGotoObjectsCount();
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes the adapter's current list, so a tap on a filtered list still picks the
		// shown object. The object is selected on the map by id and type, and the dialog then
		// closes.
		MLasGotoObject object = (MLasGotoObject)listAdapter.getItem(position);
        gotoPointComponent.setSelection(new MLasGotoObjectSelection(object.gotoObjectId, object.type));
        dismiss();
    }

	private class GotoListBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores anything outside the goto: action prefix; only the refresh action reloads
			// the list, and it does so without the search text.
			if (!intent.getAction().startsWith("goto:")) {
				return;
			}
			if ("goto:refreshGotoList".equals(intent.getAction())) {
				listAdapter.refreshObjectsList();
			}
		}
	}

    /**
     * Finds, off the main thread, the position of the selected object among the objects matching
     * the search text, then scrolls the list to it. The result is null when nothing is selected or
     * the selected object does not match the filter.
     */
    private class SelectionLoader extends AsyncTask<Void, Void, Integer> {

        MLasGotoObjectsService gotoService;
        String text;

        public SelectionLoader(String text){
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            // Fetched in onPreExecute, which runs on the main thread before doInBackground.
            gotoService = MLasGotoObjectsService.getInstance();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            MLasGotoObjectSelection selectedObjectId = gotoService.getSelectedObjectId();
            if (selectedObjectId == null) {
                return null;
            }
            // The index found here is used as a list position, so it points at the right row only
            // while this query and the adapter's list share the same order and filter.
            List<MLasGotoObject> objects = MLasGotoObjectsService.getAllObjects(-1, true, text);
            for (int i = 0; i < objects.size(); i++) {
                // A match needs the same type and the same id, compared as int values rather than
                // as boxed objects; a POINT with id 7 does not match a selected MULTIPOLYGON with
                // id 7.
                if (objects.get(i).type.equals(selectedObjectId.type)
                        && objects.get(i).gotoObjectId.intValue() == selectedObjectId.id.intValue()){
                    return i;
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Skips when nothing was found or when the dialog was dismissed in the meantime.
            if (integer != null && itemsList != null) {
                itemsList.setSelection(integer);
            }
            super.onPostExecute(integer);
        }


    }
}
