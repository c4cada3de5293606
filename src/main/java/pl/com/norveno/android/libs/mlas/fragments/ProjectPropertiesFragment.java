/*
 * Shows the forest ranges whose address starts with the address prefix passed in the fragment
 * arguments. onCreateView inflates the layout, reads that prefix and starts two AsyncTasks on the
 * thread pool. One task is the inner query task: it reads distinct range names and addresses in
 * the background, then writes them on the main thread into two text views, one line per row. The
 * other task is built by an overridable method from the fragment and the prefix. Both tasks are
 * kept in fields so that onDestroy can cancel them.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;

public class ProjectPropertiesFragment extends Fragment {

    private static final String TAG = ProjectPropertiesFragment.class.getSimpleName();
    /**
     * Address prefix from the arguments, passed to the constructors of both tasks.
     */
    protected String nadlesnictwo;
    protected ProjectPropertiesDataScopeAsyncTask projectPropertiesDataScopeTask;
    ProjectPropertiesForestRange projectPropertiesForestRangeTask;
    View view;

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.project_properties, container, false);
        // The arguments bundle must be set before the view is created, or getArguments() returns
        // null and this line throws.
        nadlesnictwo = getArguments().getString("fragment_address_nadlesnictwo");
        getProjectPropertiesInformations();
        return view;
    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the view is not
        // written after the fragment is destroyed.
        if (projectPropertiesDataScopeTask != null) {
            projectPropertiesDataScopeTask.cancel(true);
        }
        if (projectPropertiesForestRangeTask != null) {
            projectPropertiesForestRangeTask.cancel(true);
        }
        super.onDestroy();
    }

    private void getProjectPropertiesInformations() {
        Log.d(TAG , "Getting project properties info" );

        projectPropertiesForestRangeTask = new ProjectPropertiesForestRange(nadlesnictwo);
        projectPropertiesForestRangeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        getProjectPropertiesDataScope();
    }

    /**
     * The task is stored in the field because onDestroy cancels whatever this method assigned
     * there.
     */
    protected void getProjectPropertiesDataScope() {

        projectPropertiesDataScopeTask = new ProjectPropertiesDataScopeAsyncTask(this, nadlesnictwo);

        projectPropertiesDataScopeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ProjectPropertiesForestRange extends AsyncTask<Void, Void, List<String[]>> {
        String nadlesnictwo;

        ProjectPropertiesForestRange(String nadlesnictwo) {
            this.nadlesnictwo = nadlesnictwo;
        }

        protected List<String[]> doInBackground(Void... voidi) {
            // Each run opens its own helper, and the finally block closes it whether the query
            // succeeds or fails.
            DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(AMLDatabase.getDbPathDefault(), 17);
            try {
                String query = "SELECT DISTINCT forest_range_name, f_range_adress FROM f_forest_range WHERE f_range_adress LIKE ";

                // The prefix is bound as a parameter with "%" appended, so a prefix "A" becomes
                // "A%" and matches addresses such as "AB".
                query += "? ORDER BY f_range_adress";

                // Each result row is a String array in select-column order: index 0 is the range
                // name and index 1 is its address.
                return dbHelper.getDao(Layer.class).queryRaw(query, nadlesnictwo + "%").getResults();
            } catch (final SQLException | IllegalArgumentException ex) {
                // Logged and answered with no rows because doInBackground cannot throw
                // SQLException; a missing database file gives no connection source, which the DAO
                // rejects with IllegalArgumentException. The text views are then left empty.
                Log.e(TAG, "Database query error", ex);
                return Collections.emptyList();
            } finally {
                dbHelper.close();
            }
        }

        protected void onPostExecute(List<String[]> listData) {
            String forestrysStr = "";
            String forestrysAdress = "";
            // Rows ("X","a1") and ("Y","a2") give "X\nY\n" and "a1\na2\n", so line n of both views
            // belongs to row n. An empty list leaves both texts empty.
            for (String[] row : listData) {
                forestrysStr += row[0] + "\n";
                forestrysAdress += row[1] + "\n";
            }

            TextView forestryTextView = ((TextView) view.findViewById(R.id.forestry));
            TextView addressTextView = ((TextView) view.findViewById(R.id.address));
            // The texts are set only when the inflated layout has both ids.
            if (!(forestryTextView == null || addressTextView == null)) {
                forestryTextView.setText(forestrysStr);
                addressTextView.setText(forestrysAdress);
            }
        }
    }
}
