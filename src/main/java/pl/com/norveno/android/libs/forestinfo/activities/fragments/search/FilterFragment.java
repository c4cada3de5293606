/*
 * A dialog that lists built-in filter names followed by user-saved filters and reports the pick
 * through a Filters callback set with setFeedback. onCreateDialog reads both lists from the
 * arguments. A position below the default count is passed on as a default index, and a higher one
 * selects the matching saved bundle, which is filled with the activity's search state first. A
 * long-press menu removes saved filters only, updating the activity and the local lists together.
 * buildFiltersList shows a separate plain dialog of default names taken from string resource ids.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;

public class FilterFragment extends DialogFragment {
    public static final String TAG = "FilterFragment";
    public static final String DEFAULT_FILTER_NAMES_KEY = "DEFAULT_FILTER_NAMES_KEY";
    public static final String SAVED_FILTER_BUNDLES_KEY = "SAVED_FILTER_BUNDLES_KEY";
    /**
     * May be null; clicks are then ignored.
     */
    private Filters feedback;
    private List<String> defaultFilterNames;
    private List<Bundle> savedFilterBundles;
    /**
     * Kept index-aligned with savedFilterBundles, built from each bundle's "USER_FILTER_NAME_KEY"
     * value.
     */
    private final List<String> savedFilterNames = new ArrayList<String>();
    /**
     * Backs the adapter and always holds defaults first, then saved names, which the position
     * arithmetic relies on.
     */
    private final List<String> allFilterNames = new ArrayList<String>();
    private ArrayAdapter<String> mArrayAdapter;

    public interface Filters {
        void showFilters();

        void defaultFilterPicked(Integer which);

        void savedFilterPicked(Bundle args);

        boolean filtersAvailable();
    }


    public void setFeedback(final Filters feedback) {
        this.feedback = feedback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without an activity a bare dialog is returned and the arguments are never read.
        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        // Both lists must be present in the arguments; a missing one is null and the loop or
        // addAll below would throw.
        Bundle args = getArguments();
        defaultFilterNames = args.getStringArrayList(DEFAULT_FILTER_NAMES_KEY);
        savedFilterBundles = args.getParcelableArrayList(SAVED_FILTER_BUNDLES_KEY);

        for (Bundle savedFilter : savedFilterBundles) {
            savedFilterNames.add(savedFilter.getString("USER_FILTER_NAME_KEY"));
        }

        allFilterNames.addAll(defaultFilterNames);
        allFilterNames.addAll(savedFilterNames);

        mArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_list_item_1, allFilterNames);
        final ListView lv = new ListView(getActivity());
        lv.setAdapter(mArrayAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (feedback == null) {
                    return;
                }
                // With 3 defaults, position 2 picks default 2 and position 4 picks saved bundle 4
                // - 3 = 1.
                if (position < defaultFilterNames.size()) {
                    feedback.defaultFilterPicked(position);
                } else if (getActivity() != null) {
                    Bundle savedFilterBundle = savedFilterBundles.get(position - defaultFilterNames.size());
                    // The stored bundle is changed in place before being passed on; the host
                    // activity must be a ForestInfoSearchActivity or the cast fails.
                    savedFilterBundle.putSerializable("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
                    savedFilterBundle.putSerializable("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
                    feedback.savedFilterPicked(savedFilterBundle);
                }
            }
        });
        lv.setDividerHeight(0);
        // Needed so a long-press on a row calls onCreateContextMenu.
        registerForContextMenu(lv);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.subarea_filter_pick_title)
                .setView(lv)
                .setNeutralButton(R.string.cancel, null).create();
        return alertDialog;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuItem remove = menu.add(R.string.remove);
        // Default filters still show Remove, but it is disabled.
        if (((AdapterView.AdapterContextMenuInfo) menuInfo).position < defaultFilterNames.size()) {
            remove.setEnabled(false);
        } else {
            remove.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    // The name is read from the pressed row's text and matched with indexOf, so
                    // with duplicate names the first match is removed.
                    final String whatRemove = ((TextView) info.targetView).getText().toString();

                    // usuwanie ogona realizowane na podstawie hashCode nazwy filtra
                    ((ForestInfoSearchActivity) getActivity()).removeFilter("" + ((TextView) info.targetView).getText().toString().hashCode());
                    // The bundle index has to be found before the name is removed, since indexOf
                    // would fail afterwards.
                    savedFilterBundles.remove(savedFilterBundles.get(savedFilterNames.indexOf(whatRemove)));
                    savedFilterNames.remove(whatRemove);
                    // The list is rebuilt in place because the adapter holds this same list
                    // object; notifyDataSetChanged then redraws it.
                    allFilterNames.clear();
                    allFilterNames.addAll(defaultFilterNames);
                    allFilterNames.addAll(savedFilterNames);
                    mArrayAdapter.notifyDataSetChanged();
                    return true;
                }
            });
        }
    }

    /**
     * Shows the default filters, named by the given string resource ids, in an AlertDialog.
     */
    public void buildFiltersList(Context ctx, Integer[] materialIds, Integer[] savedFiltersNames) {
        // Here which is the row index in items and is forwarded as a default filter index.
        String[] items = buildFilterNamesList(ctx, savedFiltersNames);
        AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.subarea_filter_pick_title)
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (feedback != null) {
                            feedback.defaultFilterPicked(which);
                        }
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    /**
     * Resolves each resource id with getString, keeping order; an empty array gives an empty
     * result.
     */
    private String[] buildFilterNamesList(Context ctx, Integer[] materialIds) {
        List<String> result = new ArrayList<String>();
        for (Integer filterNameResourceId : materialIds) {
            result.add(ctx.getString(filterNameResourceId));
        }
        return result.toArray(new String[result.size()]);
    }
}
