/*
 * Holds one raster entry: name, description, creation date, base resolution, data type code, area
 * fields and a map from a resolution code to a size. The string constants name the fields of such
 * an entry. The only logic is formatting the resolution for a given code.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import java.text.DecimalFormat;
import java.util.Map;

public class Raster {
    public static final String RESPONSE = "datastores";
    public static final String NAME = "dataStoreName";
    public static final String DESC = "dataStoreDesc";
    public static final String CREATE_DATE = "createDate";
    public static final String RESOLUTION = "resolution";
    public static final String DATA_TYPE_CD = "dataTypeCd";
    public static final String DATA_TYPE = "dataType";
    public static final String AREA_ID = "areaId";
    public static final String AREA_CD = "areaCd";
    public static final String RESOLUTION_CD = "resolutionCd";
    public static final String FILE_SIZE = "fileSize";
    public static final String GPKG_FILE_LIST = "gpkgFileList";

    private final String name;
    private final String desc;
    private final String createDate;
    private final Double resolution;
    private final String dataTypeCd;
    private final String areaId;
    private final String areaCd;
    private Map<String, Integer> gpkgFileList;


    public Raster(String name, String desc, String createDate, Double resolution, String dataTypeCd, Map<String, Integer> gpkgFileList, String areaId, String areaCd) {
        this.name = name;
        this.desc = desc;
        this.createDate = createDate;
        this.resolution = resolution;
        this.dataTypeCd = dataTypeCd;
        this.gpkgFileList = gpkgFileList;
        this.areaId = areaId;
        this.areaCd = areaCd;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getCreateDate() {
        return createDate;
    }

    public Double getResolution() {
        return resolution;
    }

    public String getDataTypeCd() {
        return dataTypeCd;
    }

    public Map<String, Integer> getGpkgFileList() {
        return gpkgFileList;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getAreaCd() {
        return areaCd;
    }

    /**
     * "H" uses the base resolution, "M" doubles it and "L" multiplies it by four; any other code
     * leaves ris at 1. Example: base 0.25 with "M" gives 0.5, shown as "50 cm".
     */
    public String getResolutionWithUnit(String resolutionCd) {
        DecimalFormat df = new DecimalFormat("##.##");
        double ris = 1;
        if ("H".equals(resolutionCd)) ris = getResolution();
        if ("M".equals(resolutionCd)) ris = getResolution() * 2;
        if ("L".equals(resolutionCd)) ris = getResolution() * 4;
        // The unit is chosen from the base resolution, not the scaled value: base 0.6 with "L"
        // gives 2.4, printed as "240 cm"; the format keeps at most two decimals.
        if (getResolution() < 1) {
            return df.format(ris*100) + " cm";
        } else {
            return df.format(ris) + " m";
        }
    }
}
