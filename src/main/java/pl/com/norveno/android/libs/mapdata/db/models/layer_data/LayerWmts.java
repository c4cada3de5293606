/*
 * Persists, through ORMLite, a WMTS tile source tied to a layer: server URL, service string, tile
 * matrix set and template, CRS code, layer names and a zoom range. The zoom helpers decide whether
 * a requested level can be served. Up to virtualLevels levels above zoomMax count as virtual
 * levels, numbered from zoomMax. Extra headers are stored as one serialized string and parsed into
 * WmtsExtraHeader objects anew on each getExtraHeadersAsSet call. accept hands this object to a
 * LayerDataVisitor, and getLayerType reports WMTS.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashSet;
import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

@DatabaseTable(tableName = LayerWmts.TABLE_NAME)
public class LayerWmts extends LayerData {

    /**
     * Column names, reused as columnName in the field annotations below so that each column name
     * is written in one place.
     */
    public static final String TABLE_NAME = "layer_wmts";
    public static final String BASE_URL = "base_url";
    public static final String SERVICES = "services";
    public static final String LAYER_LIMIT_RESOLUTIONS = "layer_limit_resolutions";
    public static final String CRS = "crs";
    public static final String TYPE = "type";
    public static final String ZOOM_MIN = "zoom_min";
    public static final String ZOOM_MAX = "zoom_max";
    public static final String TILE_MATRIX_ID_OFFSET = "tile_matrix_id_offset";
    public static final String VIRTUAL_LEVELS = "virtual_levels";
    public static final String EXTRA_HEADERS = "extra_headers";
    public static final String ATTRIBUTION = "attribution";
    public final static String WMTS_LAYERS = "wmts_layers";
    public final static String TILE_MARIX_TEMPLATE = "tile_matrix_template";
    public final static String TILE_MARIX_SET = "tile_matrix_set";

    @DatabaseField(canBeNull = false, columnName = BASE_URL)
    private String baseUrl;
    @DatabaseField(canBeNull = false, columnName = SERVICES)
    private String services;
    @DatabaseField(canBeNull = false, columnName = LAYER_LIMIT_RESOLUTIONS)
    private String layerLimitResolutions;
    @DatabaseField(canBeNull = false, columnName = CRS)
    private Integer crs;
    /**
     * Defaults to 0, the value of WMTSType.GEOPORTAL; canBeNull=false makes the column NOT NULL.
     */
    @DatabaseField(canBeNull = false, columnName = TYPE)
    private Integer type = 0;
    @DatabaseField(canBeNull = false, columnName = ZOOM_MIN)
    private Integer zoomMin;
    @DatabaseField(canBeNull = false, columnName = ZOOM_MAX)
    private Integer zoomMax;
    @DatabaseField(canBeNull = false, columnName = TILE_MATRIX_ID_OFFSET)
    private Integer tileMatrixIdOffset;
    /**
     * Defaults to 0, which leaves no virtual levels, so zoomMax is then the highest level in
     * range.
     */
    @DatabaseField(canBeNull = false, columnName = VIRTUAL_LEVELS)
    private Integer virtualLevels = 0;
    /**
     * Nullable and stored as LONG_STRING; holds pairs written as name#value and joined by ##, the
     * form read by WmtsExtraHeader.deserializeString.
     */
    @DatabaseField(dataType = DataType.LONG_STRING, columnName = EXTRA_HEADERS)
    private String extraHeaders;
    @DatabaseField(columnName = ATTRIBUTION)
    private String attribution;
    @DatabaseField(canBeNull = false, columnName = WMTS_LAYERS)
    private String wmtsLayers;
    @DatabaseField(canBeNull = false, columnName = TILE_MARIX_TEMPLATE)
    private String tileMatrixTemplate;
    @DatabaseField(canBeNull = false, columnName = TILE_MARIX_SET)
    private String tileMatrixSet;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getServices() {
        return services;
    }

    public void setServices(String services) {
        this.services = services;
    }

    public String getLayerLimitResolutions() {
        return layerLimitResolutions;
    }

    public void setLayerLimitResolutions(String layerLimitResolutions) {
        this.layerLimitResolutions = layerLimitResolutions;
    }

    public Integer getCrs() {
        return crs;
    }

    public void setCrs(Integer crs) {
        this.crs = crs;
    }

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.WMTS;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getZoomMin() {
        return zoomMin;
    }

    public void setZoomMin(Integer zoomMin) {
        this.zoomMin = zoomMin;
    }

    public Integer getZoomMax() {
        return zoomMax;
    }

    public void setZoomMax(Integer zoomMax) {
        this.zoomMax = zoomMax;
    }

    public Integer getTileMatrixIdOffset() {
        return tileMatrixIdOffset;
    }

    public void setTileMatrixIdOffset(Integer tileMatrixIdOffset) {
        this.tileMatrixIdOffset = tileMatrixIdOffset;
    }

    public Integer getVirtualLevels() {
        return virtualLevels;
    }

    public void setVirtualLevels(Integer virtualLevels) {
        this.virtualLevels = virtualLevels;
    }

    /**
     * True when level lies outside zoomMin..zoomMax+virtualLevels. With zoomMin 5, zoomMax 18 and
     * virtualLevels 2, levels 4 and 21 are outside, while 5 and 20 are inside. The Integer fields
     * are unboxed here, so all three must be set before the call.
     */
    public boolean zoomLevelExeedsRange(int level) {
        return (level > zoomMax + virtualLevels) || (level < zoomMin);
    }

    /**
     * A level is virtual only if it is above zoomMax and still inside the extended range checked
     * by zoomLevelExeedsRange.
     */
    public boolean isVirtualLevel(int level) {
        return (level > zoomMax) && !zoomLevelExeedsRange(level);
    }

    /**
     * Returns how far above zoomMax a virtual level lies, and 0 otherwise. With zoomMax 18 and
     * virtualLevels 2, level 19 gives 1, level 20 gives 2, and levels 18 and 21 both give 0.
     */
    public int getVirtualLevel(int level){
        if (isVirtualLevel(level))
            return level - zoomMax;
        else
            return 0;
    }

    public String getExtraHeaders(){
        return extraHeaders;
    }

    /**
     * Parses the stored string on every call and returns a freshly built set, so changes to that
     * set do not reach extraHeaders.
     */
    public Set<WmtsExtraHeader> getExtraHeadersAsSet(){
        return WmtsExtraHeader.deserializeString(getExtraHeaders());
    }

    public void setExtraHeaders(String extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public String getWmtsLayers() {
        return wmtsLayers;
    }

    public void setWmtsLayers(String wmtsLayers) {
        this.wmtsLayers = wmtsLayers;
    }

    public String getTileMatrixTemplate() {
        return tileMatrixTemplate;
    }

    public void setTileMatrixTemplate(String tileMatrixTemplate) {
        this.tileMatrixTemplate = tileMatrixTemplate;
    }

    public String getTileMatrixSet() {
        return tileMatrixSet;
    }

    public void setTileMatrixSet(String tileMatrixSet) {
        this.tileMatrixSet = tileMatrixSet;
    }

    @Override
    public void accept(LayerDataVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Integer codes for the type column; 0 is also that field's default.
     */
    public static class WMTSType {
        public final static int GEOPORTAL = 0;
        public final static int GEOPORTAL_MULTILAYER = 1;
    }

    /**
     * One name/value pair of the extra headers. It keeps Object's equals and hashCode, so two
     * pairs with the same name and value stay separate entries in the set built by
     * deserializeString.
     */
    public static class WmtsExtraHeader{
        private final static String HEADER_SEPARATOR = "##";
        private final static String NAME_VALUE_SEPARATOR = "#";
        private String headerName;
        private String headerValue;

        public WmtsExtraHeader(String headerName, String headerValue) {
            this.headerName = headerName;
            this.headerValue = headerValue;
        }

        public String getHeaderName() {
            return headerName;
        }

        public String getHeaderValue() {
            return headerValue;
        }

        public static Set<WmtsExtraHeader> deserializeString(String items){
            Set<WmtsExtraHeader> set = new HashSet<WmtsExtraHeader>();
            // Input "A#1##B#2" splits on ## into "A#1" and "B#2". Each part is then split on #
            // into a name and a value, giving the pairs A=1 and B=2.
            String[] headers = items.split(HEADER_SEPARATOR);
            for(String header:headers){
                String[] nameAndValue = header.split(NAME_VALUE_SEPARATOR);
                set.add(new WmtsExtraHeader(nameAndValue[0], nameAndValue[1]));
            }
            return set;
        }

    }
}
