/*
 * Searches vector layer data tables for rows whose searchable attributes start with every
 * comma-separated part of the query text. Searchable attributes are grouped per layer vector. For
 * each vector, prepareQueryFor builds a prefix SQL filter that runs on AMLDatabase. getMatches
 * then checks in Java that each part is matched by a different attribute of the row. Accepted rows
 * get an extent in the map CRS and a visibility flag and become SearchResult objects. The scan
 * stops at MAX_RESULTS or once the loader stops.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SearchResultsLoader extends AsyncTaskLoader<List<SearchResult>> {
    /**
     * Cap on results across all layers together; it is checked before each layer and after each
     * added row.
     */
    public static final int MAX_RESULTS = 100;
    /**
     * Smallest zoom area, in meters; it is converted to map CRS units before being passed to
     * MapExtent.expandToIfSmaller for each result.
     */
    private static final double MIN_ZOOM_EXTENT_METERS = 80.0;
    private static final String QUERY_PART_DELIMITER = ",";
    private static final String TAG = SearchResultsLoader.class.getSimpleName();

    private final MetaDatabaseHelper helper;
    private final String queryText;

    /**
     * One slot per query part, filled by getMatches with the attribute that matched and its
     * original value; the slots are overwritten for every row.
     */
    private static class QueryMatch {
        private String attributeName;
        private String value;
    }

    public SearchResultsLoader(Context context, MetaDatabaseHelper helper, String queryText) {
        super(context);
        this.helper = helper;
        this.queryText = queryText;
    }

    @Override
    public List<SearchResult> loadInBackground() {
        try {
            List<LayerVectorAttribute> searchableAttributes = helper.getDaoFor(LayerVectorAttribute.class)
                    .queryForEq("searchable", true);
            if (searchableAttributes.isEmpty()) {
                // Null, not an empty list, tells the caller that no attribute is searchable at
                // all, as distinct from an empty query or no hits.
                return null;
            }
            if (TextUtils.isEmpty(queryText)) {
                return Collections.emptyList();
            }

            AMLDatabase amlDatabase = AMLDatabase.getInstance();
            List<String> queryList;
            // For example "Main St, ,12" becomes ["main st", "12"]: parts are trimmed and
            // lowercased, and blank ones are dropped.
            if (queryText.contains(QUERY_PART_DELIMITER)) {
                String[] queryParts = queryText.split(QUERY_PART_DELIMITER);
                queryList = new ArrayList<>(queryParts.length);
                for (String queryPart : queryParts) {
                    queryPart = queryPart.trim();
                    if (!TextUtils.isEmpty(queryPart)) {
                        queryList.add(queryPart.toLowerCase(Locale.getDefault()));
                    }
                }
            } else {
                queryList = Collections.singletonList(queryText.trim().toLowerCase(Locale.getDefault()));
            }
            String[] queryArray = new String[queryList.size()];
            for (int i = 0; i < queryList.size(); i++) {
                queryArray[i] = queryList.get(i).toLowerCase(Locale.getDefault());
            }

            // Attributes are grouped by their layer vector id. HashMap iteration order decides
            // which layer is searched first, so the order of results across layers is not fixed.
            Map<Integer, List<LayerVectorAttribute>> layerIdToAttributeMap = new HashMap<>();
            for (LayerVectorAttribute attribute : searchableAttributes) {
                if (layerIdToAttributeMap.containsKey(attribute.getLayerVector().getId())) {
                    layerIdToAttributeMap.get(attribute.getLayerVector().getId()).add(attribute);
                } else {
                    List<LayerVectorAttribute> attrs = new ArrayList<>();
                    attrs.add(attribute);
                    layerIdToAttributeMap.put(attribute.getLayerVector().getId(), attrs);
                }
            }

            List<SearchResult> results = new ArrayList<>();
            // The map SRID is the target CRS for extents, and the selected map id drives the
            // visibility check.
            int mapSrid = AppProperties.getInstance().getLastMapSrid();
            int mapId = AppProperties.getInstance().getSelectedMapId();

            // one reusable match slot per query part
            QueryMatch[] matchMatrix = new QueryMatch[queryList.size()];
            for (int i = 0; i < matchMatrix.length; i++) {
                matchMatrix[i] = new QueryMatch();
            }

            if (!isStarted()) return new ArrayList<>();

            double minimalPolygonExtentInMapCrs = amlDatabase.nMetersInCrs(MIN_ZOOM_EXTENT_METERS, mapSrid);
            int resultsCount = 0;
            for (Integer layerId : layerIdToAttributeMap.keySet()) {
                if (!isStarted()) return results;
                if (resultsCount >= MAX_RESULTS) return results;
                List<LayerVectorAttribute> attributes = layerIdToAttributeMap.get(layerId);
                LayerVector vector = attributes.get(0).getLayerVector();
                // Each query part must be matched by a different attribute, so for example three
                // parts can never all match on a layer with two searchable attributes.
                if (attributes.size() < queryList.size()) {  // skip layers with fewer searchable attributes than query parts
                    continue;
                }
                Layer parentLayer = QueryHelper.getLayerForLayerData(helper, vector);
                // The layer counts as visible if any MapLayer row for it has visible true and
                // either belongs to the selected map or has a null map_id; or(2) joins the two
                // map_id clauses.
                boolean isVisible = helper.getDaoFor(MapLayer.class)
                        .queryBuilder().where()
                        .eq("map_id", mapId).isNull("map_id").or(2)
                        .and()
                        .eq("layer_id", parentLayer.getId())
                        .and()
                        .eq("visible", true)
                        .countOf() > 0;
                // The statement selects PK_UID followed by the attribute columns in list order. It
                // is closed in finally, even when a step throws or the loop returns early.
                final Stmt stmt = amlDatabase.prepare(prepareQueryFor(vector.getDataTableName(), attributes, queryList));
                try {
                    // Stepping stops when rows run out or the loader stops. The SQL filter lets
                    // through rows that match any single part, so each row is rechecked here.
                    while (stmt.step() && isStarted()) {
                        int matchesCount = getMatches(stmt, matchMatrix, attributes, queryList, queryArray);
                        // Only a row where every part found its own attribute is kept.
                        if (matchesCount == queryList.size()) {
                            resultsCount++;
                            List<String> attrValues = new ArrayList<>(matchesCount);
                            List<String> matchedAttributes = new ArrayList<>(matchesCount);
                            // Values are copied out because matchMatrix is reused for the next
                            // row.
                            for (int i = 0; i < matchesCount; i++) {
                                matchedAttributes.add(matchMatrix[i].attributeName);
                                attrValues.add(matchMatrix[i].value);
                            }
                            long pkUid = stmt.column_long(0); // pk_uid is always the first field
                            // Extent of this row's geometry, transformed from the vector's CRS to
                            // the map SRID.
                            MapExtent extent = amlDatabase.getGeometryExtent(vector.getDataTableName(), pkUid, vector.getCrs(), mapSrid);
                            extent = extent.expandToIfSmaller(minimalPolygonExtentInMapCrs);
                            results.add(new SearchResult(pkUid, vector.getDataTableName(), extent, attrValues, parentLayer.getName(), matchedAttributes, isVisible));

                            if (resultsCount >= MAX_RESULTS) {
                                return results;
                            }
                        }
                    }
                } finally {
                    stmt.close();
                }
            }

            return results;
        } catch (SQLException e) {
            // Either failure discards any results gathered so far and yields an empty list.
            Log.e(TAG, "Error accessing metabase while searching objects");
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error accessing vector db while searching objects");
        }
        return new ArrayList<>();
    }

    /**
     * Result of this function can be used to evaluate how many attributes matches all query
     * criterias (visible at 0 to matchesCount-1 indexes in matchedAttributeNames array)
     * @param stmt Stmt with all of, required to obtain matches, attributes' columns included
     * @param matchTable filled by this method to specify, where exactly are hits in searched row
     * @param attributes result attributes. Must not be empty.
     * @param queryList instance of query strings
     * @param queryArray other instance of query strings allowing equal access matrix
     */
    private int getMatches(final Stmt stmt, final QueryMatch[] matchTable, final List<LayerVectorAttribute> attributes,
                           final List<String> queryList, final String[] queryArray) throws dorvoza.Exception {
        // Greedy pass: each query part, in order, takes the first unclaimed attribute, in list
        // order, whose value starts with it. Example: parts ["ma", "12"] against street "Main" and
        // number "12". "Main" fails the raw startsWith, but its lowercase "main" matches, so slot
        // 0 gets street and "Main". Street is then skipped, and number matches "12", giving 2.
        int matchesCount = 0;

        for (int qPartAlt = 0; qPartAlt < queryArray.length; qPartAlt++) {
            String queryPart = queryList.get(qPartAlt);
            String queryPartAlt = queryArray[qPartAlt];
            for (int i = 0; i < attributes.size(); i++) {
                LayerVectorAttribute layerVectorAttribute = attributes.get(i);
                if (attributeInMatch(layerVectorAttribute, matchTable, matchesCount)) continue;

                // Column i + 1 lines up with attributes.get(i) because prepareQueryFor selects the
                // columns in this same order after PK_UID.
                String value = stmt.column_string(i + 1); // +1 to omit PK_UID
                String valueAlt = value != null ? value.toLowerCase(Locale.getDefault()) : value;
                if (value != null && (value.startsWith(queryPart) || valueAlt.startsWith(queryPartAlt))) {
                    matchTable[matchesCount].attributeName = layerVectorAttribute.getName();
                    matchTable[matchesCount].value = value;
                    matchesCount++;
                    break;
                }
            }
        }
        return matchesCount;
    }

    private boolean attributeInMatch(LayerVectorAttribute LayerVectorAttribute, QueryMatch[] matchTable, int bufferSize) {
        // Only the first bufferSize slots belong to the current row; later slots still hold values
        // from an earlier row and must not be compared.
        for (int i = 0; i < bufferSize; i++) {
            if (LayerVectorAttribute.getName().equals(matchTable[i].attributeName)) return true;
        }
        return false;
    }

    /**
     * Method is case-insensitive.
     * Results will be ordered by attributes comma-joined up to up-most attribute (see {@link StringUtils#mergeItemsWithChar(java.util.Collection, char)}
     */
    private String prepareQueryFor(String tableName, List<LayerVectorAttribute> attributesToCheck, List<String> queryParts) {
        // For attributes name and city with part "ab", this yields SELECT PK_UID, name, city FROM
        // t WHERE LOWER(SUBSTR(name, 1, 2)) LIKE LOWER('ab') OR LOWER(SUBSTR(city, 1, 2)) LIKE
        // LOWER('ab') COLLATE NOCASE ORDER BY the column names.
        StringBuilder sbAllAttributes = new StringBuilder();
        sbAllAttributes.append("SELECT PK_UID");
        StringBuilder sbWhereCriteria = new StringBuilder();
        // A HashSet drops repeated column names but leaves the order of columns in ORDER BY
        // unspecified.
        Set<String> orderAttributesSet = new HashSet<>();
        for (LayerVectorAttribute attribute : attributesToCheck) {
            sbAllAttributes.append(", ");
            sbAllAttributes.append(attribute.getColumnName());
            orderAttributesSet.add(attribute.getColumnName());
            for (String queryPart : queryParts) {
                // Every attribute and part pair is joined with OR, so a row passes on any single
                // prefix hit.
                if (sbWhereCriteria.length() > 0) {
                    sbWhereCriteria.append(" OR ");
                }
                sbWhereCriteria.append("LOWER(SUBSTR(");
                sbWhereCriteria.append(attribute.getColumnName());
                sbWhereCriteria.append(", 1, ");
                // The SUBSTR length equals the part length, which turns LIKE into a prefix
                // comparison.
                sbWhereCriteria.append(queryPart.length());
                sbWhereCriteria.append("))");
                sbWhereCriteria.append(" LIKE LOWER(");
                // sqlEscapeString wraps the part in single quotes and doubles any quote inside it.
                sbWhereCriteria.append(DatabaseUtils.sqlEscapeString(queryPart));
                sbWhereCriteria.append(")");
            }
        }
        return sbAllAttributes.toString() + " FROM "
                + tableName + " WHERE " + sbWhereCriteria.toString() +
                " COLLATE NOCASE ORDER BY " + StringUtils.mergeItemsWithChar(orderAttributesSet, ',');
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public void deliverResult(List<SearchResult> data) {
        // Results that finish after the loader was stopped are dropped instead of delivered.
        if (!isStarted()) return;
        super.deliverResult(data);
    }
}
