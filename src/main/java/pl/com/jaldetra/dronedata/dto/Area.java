/*
 * Gson target for an area record. SerializedName maps the snake_case JSON keys, while dbSchema is
 * matched by its own field name.
 */
package pl.com.jaldetra.dronedata.dto;

import com.google.gson.annotations.SerializedName;

public class Area {
    @SerializedName("area_id")
    public long areaId;
    @SerializedName("area_name")
    public String areaName;
    @SerializedName("area_cd")
    public String areaCd;
    @SerializedName("area_extent")
    public String areaExtent;
    @SerializedName("geoserver_id")
    public int geoserverId;
    public String dbSchema;
}
