/*
 * ORMLite row for a tile-map layer's data in table layer_tms. It holds the tile URL, CRS, an
 * integer type, a zoom range, optional attribution, extra request headers serialized into one text
 * column, and a count of virtual levels. The zoom helpers treat levels from zoomMin to zoomMax as
 * direct, and up to virtualLevels further levels above zoomMax as virtual. Extra headers are kept
 * as text and parsed on demand by getExtraHeadersAsSet through TmsExtraHeader.deserializeString.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashSet;
import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

@DatabaseTable(tableName = LayerTms.TABLE_NAME)
public class LayerTms extends LayerData {
    public static final String TABLE_NAME = "layer_tms";

    public static final String URL = "url";
    public static final String CRS = "crs";
    public static final String TYPE = "type";
    public static final String ZOOM_MIN = "zoom_min";
    public static final String ZOOM_MAX = "zoom_max";
    public static final String EXTRA_HEADERS = "extra_headers";
    public static final String ATTRIBUTION = "attribution";
    public static final String VIRTUAL_LEVELS = "virtual_levels";

    @DatabaseField(columnName = URL, canBeNull = false)
    private String url;

    @DatabaseField(columnName = CRS, canBeNull = false)
    private Integer crs;

    @DatabaseField(columnName = TYPE, canBeNull = false)
    private Integer type;

    @DatabaseField(columnName = ZOOM_MIN, canBeNull = false)
    private Integer zoomMin;

    @DatabaseField(columnName = ZOOM_MAX, canBeNull = false)
    private Integer zoomMax;

    /**
     * LONG_STRING maps to a long text column. It holds the headers in the form
     * name#value##name#value.
     */
    @DatabaseField(columnName = EXTRA_HEADERS, dataType = DataType.LONG_STRING)
    private String extraHeaders;

    @DatabaseField(columnName = ATTRIBUTION)
    private String attribution;

    /**
     * Defaults to 0, which means no zoom level above zoomMax is accepted until this is set.
     */
    @DatabaseField(columnName = VIRTUAL_LEVELS, canBeNull = false)
    private Integer virtualLevels = 0;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getCrs() {
        return crs;
    }

    public void setCrs(Integer crs) {
        this.crs = crs;
    }

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.TMS;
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

    public String getExtraHeaders() {
        return extraHeaders;
    }

    /**
     * Returns an empty set if no headers are stored.
     */
    public Set<TmsExtraHeader> getExtraHeadersAsSet()
    {
        if (getExtraHeaders() == null) {
            return new HashSet<>();
        }
        // Parses the stored text again on each call, so changes to the returned set are not
        // written back.
        return TmsExtraHeader.deserializeString(getExtraHeaders());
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

    public Integer getVirtualLevels() {
        return virtualLevels;
    }
    public void setVirtualLevels(Integer levels) {
        this.virtualLevels = levels;
    }

    /**
     * True when the level lies outside zoomMin to zoomMax + virtualLevels. With zoomMin 2, zoomMax
     * 18 and virtualLevels 2, levels 2 through 20 are accepted and 1 and 21 are rejected. Unboxing
     * throws NullPointerException if zoomMin, zoomMax or virtualLevels is null.
     */
    public boolean zoomLevelExeedsRange(int zoomLevel) {
        return zoomLevel > (zoomMax + virtualLevels) || zoomLevel < zoomMin;
    }
    /**
     * A virtual level is above zoomMax but still inside the extended range. With the numbers
     * above, 19 and 20 are virtual, while 18 and 21 are not.
     */
    public boolean isVirtualLevel(int zoomLevel) {
        return zoomLevel > zoomMax && !zoomLevelExeedsRange(zoomLevel);
    }
    /**
     * Returns how far the level sits above zoomMax, so 20 gives 2 when zoomMax is 18. Non-virtual
     * levels, including out-of-range ones, give 0.
     */
    public int getVirtualLevel(int zoomLevel) {
        if(isVirtualLevel(zoomLevel))
        {
            return zoomLevel - zoomMax;
        }
        return 0;
    }

    @Override
    public void accept(LayerDataVisitor visitor) {
        visitor.visit(this);
    }

    public static class TMSType {
        public static final int INVERTED_Y_SM = 1;
        public static final int INVERTED_Y_WGS = 2;
    }

    /**
     * One name/value header pair parsed from the stored text. It defines no equals or hashCode, so
     * a set of them keeps equal pairs as separate entries.
     */
    public static class TmsExtraHeader {
        private static final String HEADER_SEPARATOR = "##";
        private static final String NAME_VALUE_SEPARATOR = "#";
        private String headerName;
        private String headerValue;

        public TmsExtraHeader(String headerName, String headerValue) {
            this.headerName = headerName;
            this.headerValue = headerValue;
        }

        public String getHeaderName() {
            return headerName;
        }

        public String getHeaderValue() {
            return headerValue;
        }

        /**
         * Splits the text on ## into entries, then splits each entry on #, taking the first piece
         * as the name and the second as the value: A#1##B#2 yields A=1 and B=2. An entry with no #
         * makes the index 1 lookup throw ArrayIndexOutOfBoundsException, and anything after a
         * second # in an entry is dropped.
         */
        public static Set<TmsExtraHeader> deserializeString(String extraHeadersString) {
            Set<TmsExtraHeader> extraHeaders = new HashSet<>();
            String[] extraHeadersSplit = extraHeadersString.split(HEADER_SEPARATOR);
            for (String extraHeader : extraHeadersSplit) {
                String[] keyValueSplit = extraHeader.split(NAME_VALUE_SEPARATOR);
                extraHeaders.add(new TmsExtraHeader(keyValueSplit[0], keyValueSplit[1]));
            }
            return extraHeaders;
        }
    }

}
