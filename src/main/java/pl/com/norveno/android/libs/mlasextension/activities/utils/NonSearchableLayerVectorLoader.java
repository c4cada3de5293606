/*
 * Finds, in the background, the layers that own at least one attribute that is visible but not
 * searchable. A grouped query on the attribute table yields one row per distinct layer vector.
 * Each vector is resolved to its layer through QueryHelper, and the layers are returned in the
 * query's row order. A database error is logged and an empty list returned.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

public class NonSearchableLayerVectorLoader extends AsyncTaskLoader<List<Layer>> {
    private static final String TAG = NonSearchableLayerVectorLoader.class.getSimpleName();
    private final MetaDatabaseHelper helper;

    public NonSearchableLayerVectorLoader(Context context, MetaDatabaseHelper helper) {
        super(context);
        this.helper = helper;
    }

    @Override
    public List<Layer> loadInBackground() {
        try {
            QueryBuilder<LayerVectorAttribute, Integer> distinctLayerVectorIdQuery = helper.getDaoFor(LayerVectorAttribute.class)
                    .queryBuilder();
            // Only layer_vector_id is selected, so the returned attribute objects carry just that
            // column and serve only as holders of the vector reference.
            distinctLayerVectorIdQuery.selectColumns("layer_vector_id")
                    .where()
                    .eq("searchable", false)
                    .and()
                    .eq("visible", true);
            // Grouping by the vector id collapses, say, five matching attributes of one vector
            // into a single row, so each vector appears once.
            distinctLayerVectorIdQuery.groupBy("layer_vector_id");
            List<LayerVectorAttribute> nonSearchableAttrsWithDistinctLayerVectors =     // only to get DISTINCTs layer vector id's
                    distinctLayerVectorIdQuery.query();

            List<LayerVector> nonSearchableLayerDistinctLayerVectors = new ArrayList<>(nonSearchableAttrsWithDistinctLayerVectors.size());
            for (LayerVectorAttribute layerVectorAttribute : nonSearchableAttrsWithDistinctLayerVectors) {
                nonSearchableLayerDistinctLayerVectors.add(layerVectorAttribute.getLayerVector());
            }

            List<Layer> nonSearchableLayers = new ArrayList<>(nonSearchableLayerDistinctLayerVectors.size());
            for (LayerVector layerVector : nonSearchableLayerDistinctLayerVectors) {
                // One layer lookup per vector, so the result has the same length and order as the
                // vector list.
                nonSearchableLayers.add(QueryHelper.getLayerForLayerData(helper, layerVector));
            }
            return nonSearchableLayers;
        } catch (SQLException e) {
            Log.e(TAG, "Cannot load searchable layers");
        }
        return new ArrayList<>();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
