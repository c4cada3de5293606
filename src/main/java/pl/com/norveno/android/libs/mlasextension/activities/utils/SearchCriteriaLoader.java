/*
 * Builds the search criteria shown to the user from every attribute flagged searchable in the
 * metadata database, pairing each one with the name of its layer. It extends the platform
 * android.content.AsyncTaskLoader, not the androidx one, so it works with the framework loader
 * manager. Loading restarts on each start, and errors give an empty list.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

public class SearchCriteriaLoader extends AsyncTaskLoader<List<SearchCriteria>> {
    private static final String TAG = SearchCriteriaLoader.class.getSimpleName();

    private final MetaDatabaseHelper helper;

    public SearchCriteriaLoader(Context context, MetaDatabaseHelper helper) {
        super(context);
        this.helper = helper;
    }

    @Override
    public List<SearchCriteria> loadInBackground() {
        try {
            // Selects all attributes with searchable true, whatever their visible flag.
            @SuppressWarnings("unchecked")
            List<LayerVectorAttribute> searchableAttributes = helper.getDaoFor(LayerVectorAttribute.class)
                    .queryForEq("searchable", true);
            List<SearchCriteria> searchCriteriaList = new ArrayList<>(searchableAttributes.size());
            for (LayerVectorAttribute layerVectorAttribute : searchableAttributes) {
                // The layer is looked up once per attribute, so a layer with three searchable
                // attributes is queried three times and appears in three criteria.
                Layer layer = QueryHelper.getLayerForLayerDataId(helper, layerVectorAttribute.getLayerVector().getId());
                searchCriteriaList.add(new SearchCriteria(layerVectorAttribute.getId(), layer.getName(), layerVectorAttribute.getName()));
            }
            return searchCriteriaList;
        } catch (SQLException e) {
            Log.e(TAG, "Error loading searchable attributes");
        }
        return new ArrayList<>();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
