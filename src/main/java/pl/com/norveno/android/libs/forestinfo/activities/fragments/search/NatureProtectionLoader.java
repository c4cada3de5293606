/*
 * Reads protected-area names from the database on a background thread for
 * NatureProtectionFragment's dropdown. It returns one string for each distinct set_name of type
 * 'K' in f_set, in sorted order. A failed query still returns a list, cut short or empty.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import androidx.loader.content.AsyncTaskLoader;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FSet;

public class NatureProtectionLoader extends AsyncTaskLoader<List<String>> {
    private final DatabaseOpenHelper helper;

    public NatureProtectionLoader(NatureProtectionFragment context, DatabaseOpenHelper helper) {
        super(context.getActivity());
        this.helper = helper;
    }

    @Override
    public List<String> loadInBackground() {
        List<String> identifiers = new ArrayList<>();
        try {
            Dao<FSet, Long> forestUnitDao = helper.getDao(FSet.class);

            // DISTINCT and ORDER BY make the database drop duplicate names and sort them, so no
            // extra work is needed here.
            GenericRawResults<String[]> countriesIds = forestUnitDao.queryRaw("SELECT DISTINCT set_name FROM f_set WHERE set_type_fl= 'K' ORDER BY set_name");
            Iterator<String[]> iterator = countriesIds.getResults().iterator();
            while(iterator.hasNext()){
                String[] objects = iterator.next();
                // Each row has one column, so index 0 is the set name.
                identifiers.add(objects[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return identifiers;
    }

    @Override
    protected void onStartLoading() {
        // AsyncTaskLoader does not run the query on its own when started, so forceLoad starts it
        // each time the loader starts.
        forceLoad();
        super.onStartLoading();
    }
}
