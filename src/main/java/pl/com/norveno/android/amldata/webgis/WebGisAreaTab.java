/*
 * Lists the forestries reported by a remote SOAP service and lets the user tick which ones to
 * import. onCreateView builds the select-all checkbox and the list adapter, shows a connecting
 * dialog and starts ForestryLoader with the configuration given earlier to setConfiguration. The
 * loader logs in and fetches the items off the UI thread. On the UI thread it then either fills
 * the adapter with "address,name" rows or shows an error dialog whose dismissal finishes the
 * activity. Each tick or untick tells the hosting WebgisImportActivity, through
 * setEnabledUpdateProject, whether a project update is allowed, and that activity's update mode
 * disables every checkbox.
 */
package pl.com.norveno.android.amldata.webgis;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import pl.com.norveno.android.amldata.silp.MLasForestryService;
import pl.com.norveno.android.amldata.silp.SilpForestryItem;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.forestinfo.sketches.models.WebGisConfiguration;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.WebgisImportActivity;

public class WebGisAreaTab extends Fragment {

    private ListView forestryList;
    private ForestryDataSet forestryDataSet;
    private CheckBox selectAll;
    private ForestryLoader forestryLoader;
    private WebGisConfiguration webGisConfiguration;
    private ProgressInfoDialogFragment connectingFragment;
    private List<String> forestriesFromCurrentProject = new ArrayList<>();
    /**
     * Rows whose text contains this marker are skipped by selectAll and disabled when a recycled
     * row is rebound.
     */
    private static final String NO_GEOMETRY = "Brak geometrii";

    /**
     * Re-reads the activity's update mode for the select-all box, then redraws the list so getView
     * reapplies the per-row enabled state.
     */
    public void setForestryDataSet() {
        if(!((WebgisImportActivity)getActivity()).isUpdate()) {
            selectAll.setEnabled(true);
        }else{
            selectAll.setEnabled(false);
        }
        forestryDataSet.notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so it fails with a NullPointerException if onCreateView has
     * not run yet.
     */
    public List<String> getForestryDataSetItems(){
        return forestryDataSet.items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.silp_area_tab, null);

        selectAll = v.findViewById(R.id.silp_area_tab_select_all_checkBox);
        // In update mode the select-all box is disabled and gets no listener, so only the per-row
        // state matters.
        if (!((WebgisImportActivity)getActivity()).isUpdate()) {
            selectAll.setEnabled(true);
            selectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked())
                        forestryDataSet.selectAll();
                    else {
                        ((WebgisImportActivity)getActivity()).setEnabledUpdateProject(false);
                        forestryDataSet.clearSelection();

                    }
                }
            });
        }else{
            selectAll.setEnabled(false);
        }
        forestryList = v.findViewById(R.id.silp_area_tab_list);
        forestryDataSet = new ForestryDataSet();
        forestryList.setAdapter(forestryDataSet);

        // setConfiguration must be called before the view is created, because the loader reads
        // this configuration as its first argument.
        showConnectingDialog();

        forestryLoader = new ForestryLoader();
        forestryLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webGisConfiguration);

        return v;
    }

    private void showConnectingDialog() {
        connectingFragment = new ProgressInfoDialogFragment();
        connectingFragment.setCancelable(true);
        connectingFragment.setProgressInfo(getString(R.string.silp_config_dialog_connecting));
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(connectingFragment, "CONNECTING");
        // Committing with state loss lets the dialog be added even after the activity has saved
        // its state.
        ft.commitAllowingStateLoss();
    }

    public void setConfiguration(WebGisConfiguration webGisConfiguration){
        this.webGisConfiguration  = webGisConfiguration;
    }

    /**
     * Adapter whose items are "address,name" strings; selectedForestries holds only the text
     * before the first comma of each selected row.
     */
    private class ForestryDataSet extends BaseAdapter {

        private List<String> items = new ArrayList<>();
        private LayoutInflater inflater;
        private ArrayList<String> selectedForestries = new ArrayList<>();

        public ArrayList<String> getSelectedForestries() {
            return selectedForestries;
        }

        public void setSelectedForestries(ArrayList<String> selectedForestries) {
            this.selectedForestries = selectedForestries;
        }

        public ForestryDataSet() {
            inflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(String code) {
            items.add(code);
        }

        /**
         * Turns the project update on first, then turns it off again if any selectable row's
         * trimmed text is missing from forestriesFromCurrentProject. So it stays on only when
         * every selectable row is in that list.
         */
        public void selectAll() {
            selectedForestries.clear();
            ((WebgisImportActivity)getActivity()).setEnabledUpdateProject(true);
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
            for (String forestry : items) {
                if(forestry.contains(NO_GEOMETRY))
                    continue;
                // setString resets the splitter, so one instance can be reused for every row; for
                // "12-03,North" next() yields "12-03".
                splitter.setString(forestry);
                selectedForestries.add(splitter.next());
                if (!forestriesFromCurrentProject.contains(forestry.trim())){
                    ((WebgisImportActivity)getActivity()).setEnabledUpdateProject(false);
                }
            }
            notifyDataSetChanged();
            invalidateOptionsMenu();
        }

        public void clearSelection(){
            selectedForestries.clear();
            notifyDataSetChanged();
            invalidateOptionsMenu();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The code is worked out on every call so that the listener created below captures
            // this row's code and not a recycled row's code.
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
            splitter.setString(items.get(position));
            final String forestCode = splitter.next();
            View v;
            ViewHolder holder;
            // Fresh rows are enabled without checking the marker text; only the recycled-row
            // branch below tests for it.
            if (convertView == null) {
                v = inflater.inflate(R.layout.silp_import_list_item, null);
                holder = new ViewHolder();
                holder.forestry = (CheckBox) v
                        .findViewById(R.id.silp_import_item_checkBox);
                holder.forestry.setText(items.get(position));
                if (!((WebgisImportActivity) getActivity()).isUpdate()) {
                    holder.forestry.setEnabled(true);
                    holder.forestry.setClickable(true);
                    holder.forestry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (((CheckBox) v).isChecked()) {
                                selectedForestries.add(forestCode);
                            } else
                                selectedForestries.remove(forestCode);

                            ((WebgisImportActivity) getActivity())
                                    .setEnabledUpdateProject(!selectedForestries.isEmpty());
                            // A single manual toggle always unticks select-all, even if every row
                            // is now ticked.
                            checkIfAllSelected();
                            invalidateOptionsMenu();
                        }
                    });
                }else{
                    holder.forestry.setEnabled(false);
                    holder.forestry.setClickable(false);
                }
                // The ticked state comes from the selection list, so a row shows the right state
                // however it was created.
                holder.forestry
                        .setChecked(selectedForestries.contains(forestCode) ? true : false);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) convertView.getTag();
                // The text must be replaced before the marker test below, since the view may still
                // hold a previous row's text.
                holder.forestry.setText(items.get(position));
                if (!((WebgisImportActivity) getActivity()).isUpdate()) {
                    // This tests the text of the row now shown, so the enabled state reflects
                    // the new row.
                    if(!holder.forestry.getText().toString().contains(NO_GEOMETRY)) {
                        holder.forestry.setEnabled(true);
                        holder.forestry.setClickable(true);
                    }else{
                        holder.forestry.setEnabled(false);
                        holder.forestry.setClickable(false);
                    }

                    // A new listener replaces the one from the row's previous use, so it acts on
                    // this position's code.
                    holder.forestry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (((CheckBox) v).isChecked())
                                selectedForestries.add(forestCode);
                            else
                                selectedForestries.remove(forestCode);

                            // Update is allowed only if something is selected and the clicked
                            // row's trimmed text is in the current project list. Example: with
                            // "A1,North" ticked but absent from that list, the update stays off.
                            if (!selectedForestries.isEmpty()
                                    && forestriesFromCurrentProject.contains(((AppCompatCheckBox) v).getText().toString().trim()))
                                ((WebgisImportActivity) getActivity()).setEnabledUpdateProject(true);
                            else
                                ((WebgisImportActivity) getActivity()).setEnabledUpdateProject(false);

                            checkIfAllSelected();
                            invalidateOptionsMenu();
                        }
                    });
                }else{
                    holder.forestry.setEnabled(false);
                    holder.forestry.setClickable(false);
                }
                holder.forestry
                        .setChecked(selectedForestries.contains(forestCode) ? true : false);
            }
            return v;
        }

        /**
         * Only ever clears select-all; it never ticks it.
         */
        private void checkIfAllSelected() {
            if(selectAll.isChecked())
                selectAll.setChecked(false);
        }
    }

    public static class ViewHolder {
        public CheckBox forestry;
    }

    private class ForestryLoader extends AsyncTask<WebGisConfiguration, Void, SilpForestryItem[]> {

        /**
         * Set in the background thread and read in onPostExecute; a non-null value means the login
         * or the fetch failed.
         */
        String dialogMessage = null;

        @Override
        protected SilpForestryItem[] doInBackground(WebGisConfiguration... webGisConfiguration) {
            MLasForestryService service = new MLasWebgisForestryService();
            SoapObject result = service.getResult(webGisConfiguration[0].getAddress(), webGisConfiguration[0].getPort(),
                    webGisConfiguration[0].getLogin(), webGisConfiguration[0].getPass(), null);
            // A failed login returns null with a message set, so onPostExecute shows the error
            // dialog.
            if (!service.isUserLoggedIn(result)) {
                dialogMessage = getString(R.string.silp_config_dialog_can_not_auth);
                return null;
            }
            SilpForestryItem[] items = service.getSilpForestryItemsFrom(result);
            if (items == null) {
                dialogMessage = getString(R.string.silp_config_dialog_connection_error);
                return null;
            }

            // A cancel during the network calls drops the result here.
            if(isCancelled())
                return null;


            return items;
        }

        @Override
        protected void onPostExecute(SilpForestryItem[] items) {
            // Once cancelled, the list and the dialogs are left untouched.
            if (isCancelled())
                return;

            // On error the dialog is shown and the list stays empty.
            if (dialogMessage != null) {
                showSomethingWentWrongDialog(dialogMessage);
                return;
            }
            // An empty or missing result with no message adds nothing and returns before the
            // connecting dialog is dismissed.
            if (items == null || items.length == 0) {
                return;
            }

            if (connectingFragment != null && connectingFragment.isVisible())
                connectingFragment.dismiss();

            for (SilpForestryItem item : items) {
                // Joins address and name with a comma; the selection code is later taken back as
                // the text before the first comma.
                forestryDataSet.addItem(item.forestryAddress+","+item.forestryName);
            }

            forestryDataSet.notifyDataSetChanged();
            invalidateOptionsMenu();

            super.onPostExecute(items);
        }
    }

    private void invalidateOptionsMenu() {
        // The activity can be null when this runs after the fragment has been detached, for
        // example from a late loader callback.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }


    public boolean isConnecting() {
        // True only while the loader's background work is still in progress; a finished or
        // cancelled loader returns false.
        return forestryLoader != null
                && forestryLoader.getStatus() == AsyncTask.Status.RUNNING;
    }

    public void cancelConnecting() {
        if (forestryLoader != null
                && forestryLoader.getStatus() == AsyncTask.Status.RUNNING) {
            // Passing true may interrupt the network call; a cancelled AsyncTask calls onCancelled
            // instead of onPostExecute, so the list is not filled.
            forestryLoader.cancel(true);
            if (connectingFragment != null && connectingFragment.isVisible())
                connectingFragment.dismiss();
        }
    }

    private void showSomethingWentWrongDialog(String message) {
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(
                getActivity());
        dialog.setTitle(R.string.dialog_title_error);
        dialog.setIcon(R.drawable.ic_action_warning);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.ok, null);
        androidx.appcompat.app.AlertDialog dialogRes = dialog.create();
        dialogRes.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any error therefore closes the whole import screen once the user dismisses the
                // dialog.
                getActivity().finish();
            }
        });
        dialogRes.show();
    }

    public ArrayList<String> getSelectedForestries() {
        // Returns null before onCreateView has run; otherwise it returns the adapter's live
        // selection list.
        if(forestryDataSet!=null)
            return forestryDataSet.getSelectedForestries();
        return null;
    }
}
