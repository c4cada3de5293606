/*
 * Shows a searchable list of EPSG coordinate systems for a map and reports the picked code.
 * onCreateView reads an optional alternative definitions file name from saved state or arguments
 * and starts a background task. The task reads definitions from assets and moves the map's
 * last-picked codes to the top. On completion it installs an adapter and a filter on the base
 * dialog's input, then calls onFoundEPSGs. Picking a row saves it as the last map choice, notifies
 * the listener with the numeric code and dismisses; the task is cancelled when the view is
 * destroyed.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGDefinition;
import pl.com.norveno.android.libs.commons.epsg.EPSGFileReader;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;

public class MapEPSGPickerDialog extends BaseEPSGPickerDialog {

    /**
     * Key for the optional definitions file name in the arguments and saved state; when the name
     * is absent, the reader's default file is used.
     */
    public static final String ALT_FILE_NAME_PARAM = "epsgFileName";

    private String epsgFileName;

    /**
     * Pending loader; onDestroyView cancels and clears it, so onPostExecute does not run against a
     * destroyed view.
     */
    private LoadMapEPSGTask loadMapEPSGTask;

    @Override
    public void onDestroyView() {
        if (loadMapEPSGTask != null) {
            loadMapEPSGTask.cancel(true);
            loadMapEPSGTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ALT_FILE_NAME_PARAM, epsgFileName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final EPSGWithLastPicked epsgWithLastPicked =
                (EPSGWithLastPicked) parent.getItemAtPosition(position);

        // The pick is saved before notifying, so the next list shows it first. The code string is
        // converted to an Integer for the listener, which may be unset.
        EPSGLastChoicePersister.setLastPickedCodeForMap(
                getActivity(),
                epsgWithLastPicked.getEpsg().getCode()
        );

        if (mOnEpgsPickedListener != null) {
            mOnEpgsPickedListener.onEPSGPicked(Integer.valueOf(epsgWithLastPicked.getEpsg().getCode()));
        }

        dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Saved state wins over arguments, so the name kept in onSaveInstanceState survives
        // recreation; with neither, the name is null.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }
        epsgFileName = (args != null) ? args.getString(ALT_FILE_NAME_PARAM, null) : null;

        loadMapEPSGTask = new LoadMapEPSGTask();
        loadMapEPSGTask.execute(epsgFileName);

        return view;
    }

    private class LoadMapEPSGTask extends AsyncTask<String, Void, List<EPSGWithLastPicked>> {

        /**
         * Captured when the task is built in onCreateView, so doInBackground never calls
         * getActivity from the worker thread.
         */
        private final Context context = getActivity();

        @Override
        protected List<EPSGWithLastPicked> doInBackground(String... epsgFiles) {
            // A missing or null file name selects the reader's no-argument constructor.
            final EPSGFileReader epsgFileReader = epsgFiles.length == 0 || epsgFiles[0]==null
                    ? new EPSGFileReader()
                    : new EPSGFileReader(epsgFiles[0]);
            final List<EPSGDefinition> epsgDefinitionList =
                    epsgFileReader.getEPSGDefinitionsFromAssets(context);
            return EPSGListAdapter.prepareListWithLastPicked(
                    epsgDefinitionList,
                    EPSGLastChoicePersister.getLastPickedEPSGCodesForMap(context)
            );
        }

        @Override
        protected void onPostExecute(List<EPSGWithLastPicked> epsgWithLastPickedList) {
            // The adapter and filter are installed only for a non-null list, but onFoundEPSGs runs
            // either way.
            if (epsgWithLastPickedList != null) {
                final EPSGListAdapter listAdapter = new EPSGListAdapter(getActivity(), epsgWithLastPickedList);
                listView.setAdapter(listAdapter);
                epsgFilterInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        listAdapter.filter(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }

            onFoundEPSGs();
        }
    }

    protected static class EPSGListAdapter extends ArrayAdapter<EPSGWithLastPicked> {
        private static final int VIEW_RESOURCE_ID = R.layout.dialog_epsg_picker_list_item;
        /**
         * Unfiltered copy of the items. It is needed because ArrayAdapter keeps the list it is
         * given, and filter clears that list on every call.
         */
        private List<EPSGWithLastPicked> baseList;

        private class ViewHolder {
            public TextView epsgCode;
            public TextView epsgName;
        }

        public EPSGListAdapter(Context context, List<EPSGWithLastPicked> objects) {
            super(context, VIEW_RESOURCE_ID, objects);
            baseList = new ArrayList<>(objects);
        }

        /**
         * Rebuilds the shown items from baseList. A null or empty search restores every item;
         * otherwise an item matches when its name contains the search ignoring case, or its code
         * starts with the search. Example: "21" matches code 2180 by prefix.
         */
        public void filter(String search) {
            clear();
            if (search == null || search.isEmpty()) {
                addAll(baseList);
            } else {
                List<EPSGWithLastPicked> filteredList = new ArrayList<>();
                for (EPSGWithLastPicked epsgWithLastPicked : baseList) {
                    EPSGDefinition epsgDefinition = epsgWithLastPicked.getEpsg();
                    if (epsgDefinition.getName().toLowerCase().contains(search.toLowerCase()) ||
                            epsgDefinition.getCode().startsWith(search)) {
                        filteredList.add(epsgWithLastPicked);
                    }
                }
                addAll(filteredList);
            }
        }

        /**
         * Puts last-picked definitions first, in the order of lastPickedCodeList and flagged true,
         * then the rest flagged false. Matches are removed from the caller's list, and the inner
         * loop breaks right after each removal. Example: [2180, 4326, 3857] with last picked
         * ["4326", "2180"] gives 4326 and 2180 flagged, then 3857. Unknown or repeated codes add
         * nothing.
         */
        public static List<EPSGWithLastPicked> prepareListWithLastPicked(final List<EPSGDefinition> epsgDefinitionList,
                                                                         final List<String> lastPickedCodeList) {
            List<EPSGWithLastPicked> epsgList = new ArrayList<>(epsgDefinitionList.size());
            if (lastPickedCodeList != null && !lastPickedCodeList.isEmpty()) {
                for (String lastPickedCode : lastPickedCodeList) {
                    for (EPSGDefinition epsgDefinition : epsgDefinitionList) {
                        if (epsgDefinition.getCode().equals(lastPickedCode)) {
                            epsgList.add(new EPSGWithLastPicked(epsgDefinition, true));
                            epsgDefinitionList.remove(epsgDefinition);
                            break;
                        }
                    }
                }
            }

            for (EPSGDefinition epsgDefinition : epsgDefinitionList) {
                epsgList.add(new EPSGWithLastPicked(epsgDefinition, false));
            }

            return epsgList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled view reuses its holder, while a new view caches its two text views in its
            // tag.
            if (convertView == null) {
                convertView = ((Activity) getContext()).getLayoutInflater().inflate(VIEW_RESOURCE_ID, parent, false);
                holder = new ViewHolder();
                holder.epsgCode = convertView.findViewById(R.id.epsg_code);
                holder.epsgName = convertView.findViewById(R.id.epsg_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final EPSGWithLastPicked epsgWithLastPicked = getItem(position);
            final EPSGDefinition epsgDefinition = epsgWithLastPicked.getEpsg();
            holder.epsgCode.setText(epsgDefinition.getCode());
            holder.epsgName.setText(epsgDefinition.getName());
            // Both branches set the background because a recycled view may still carry the
            // highlight from another row.
            if (epsgWithLastPicked.isLastPicked()) {
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.last_picked_item_background));
            } else {
                convertView.setBackgroundColor(getContext().getResources()
                        .getColor(android.R.color.transparent));
            }

            return convertView;
        }
    }


}
