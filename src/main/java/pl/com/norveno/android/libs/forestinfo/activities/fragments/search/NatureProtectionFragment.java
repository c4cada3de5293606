/*
 * Shows an autocomplete field for protected-area names inside a search screen and passes whatever
 * the user types up to the parent ForestInfoFragment. Setup runs in onCreateView: it keeps the
 * host activity and parent fragment, wires an adapter and a text watcher, and then starts
 * NatureProtectionLoader. When the loader finishes, its names replace the dropdown's contents. The
 * watcher is detached in onDestroy.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class NatureProtectionFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<String>> {

    /**
     * Identifies this fragment's loader to the LoaderManager, so a later initLoader with the same
     * id reuses the existing loader.
     */
    private static final int LOADER_ID = 110;
    private ForestInfoSearchActivity mForestInfoSearch;
    private ArrayAdapter mProtectedAreaAdapter;
    private ForestInfoFragment mForestInfoFragment;
    private InstantAutoComplete protectedArea;
    TextWatcher protectedAeraWatcher;

    public NatureProtectionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container, no view is built and none of the setup or loading below runs.
        if (container == null) {
            return null;
        }

        // Both casts throw ClassCastException unless the fragment sits in a
        // ForestInfoSearchActivity under a ForestInfoFragment.
        mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
        mForestInfoFragment = (ForestInfoFragment) getParentFragment();

        View view = inflater.inflate(R.layout.forestinfo_search_natural_protection, container, false);

        protectedArea = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_natural_protection);
        // Starts with an empty list so the field can take input before the loader delivers any
        // names.
        mProtectedAreaAdapter = new ArrayAdapter<String>(
                mForestInfoSearch,
                R.layout.forestinfo_dropdown_item_multiline,
                R.id.text_view,
                new ArrayList<>());

        protectedArea.setAdapter(mProtectedAreaAdapter);
        protectedAeraWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including clearing the field, and sends the full current
                // text rather than the change.
                mForestInfoFragment.setProtectedArea(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        };
        protectedArea.addTextChangedListener(protectedAeraWatcher);
        // This must come after mForestInfoSearch is set, because onCreateLoader reads the database
        // helper from it.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        return view;
    }

    @Override
    public void onDestroy() {
        // Detaching the watcher stops later text changes from reaching the parent fragment.
        protectedArea.removeTextChangedListener(protectedAeraWatcher);
        super.onDestroy();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new NatureProtectionLoader(this, mForestInfoSearch.getDataDb());
    }

    @Override
    public void onLoadFinished(Loader<List<String>> loader, List<String> identifiers) {
        // Builds a new adapter around the loaded list instead of adding the items to the old one.
        mProtectedAreaAdapter = new ArrayAdapter<String>(
                mForestInfoSearch,
                R.layout.forestinfo_dropdown_item_multiline,
                R.id.text_view,
                identifiers);

        protectedArea.setAdapter(mProtectedAreaAdapter);
        //Refresh data displayed in AutoCompleteTextView
        mProtectedAreaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Empties whichever adapter is currently set, so the dropdown offers no stale names.
        mProtectedAreaAdapter.clear();
    }
}
