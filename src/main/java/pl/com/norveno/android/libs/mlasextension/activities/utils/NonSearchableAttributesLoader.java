/*
 * Loads, off the main thread, the attributes of one layer vector that are visible but not
 * searchable, querying the metadata database by layer_vector_id with searchable false and visible
 * true. Each start of the loader runs the query again, and every failure path yields an empty list
 * rather than null.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

public class NonSearchableAttributesLoader extends AsyncTaskLoader<List<LayerVectorAttribute>> {
    private static final String TAG = NonSearchableAttributesLoader.class.getSimpleName();

    private final MetaDatabaseHelper helper;
    private final Integer layerVectorId;

    public NonSearchableAttributesLoader(Context context, MetaDatabaseHelper helper, Integer layerVectorId) {
        super(context);
        this.helper = helper;
        this.layerVectorId = layerVectorId;
    }

    @Override
    public List<LayerVectorAttribute> loadInBackground() {
        // A null id means no vector is chosen, so an empty list is returned without touching the
        // database.
        if (layerVectorId == null) return new ArrayList<>();
        try {
            return helper.getDaoFor(LayerVectorAttribute.class)
                    .queryBuilder()
                    .where()
                    .eq("layer_vector_id", layerVectorId)
                    .and()
                    .eq("searchable", false)
                    .and()
                    .eq("visible", true)
                    .query();
        } catch (SQLException e) {
            Log.e(TAG, "Cannot access searchable attributes");
        }
        return new ArrayList<>();
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start forces a fresh background load.
        forceLoad();
    }
}
