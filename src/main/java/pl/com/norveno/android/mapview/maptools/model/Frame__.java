/*
 * Holds the border, background, size, margin and position values of one frame as a data bean that
 * Jackson fills from JSON and writes back, and that Android can pass between components in a
 * Parcel. Each of the thirteen named JSON keys maps to a nullable field through its paired getter
 * and setter, and any other key is collected into additionalProperties, so unknown input survives
 * a read-then-write cycle. writeToParcel and the Parcel constructor move the same fourteen values
 * in one fixed order, and that order is the only contract between them.
 */
package pl.com.norveno.android.mapview.maptools.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * Null fields are left out of the JSON output, so an unset value and an absent key look the same;
 * the order list fixes how the named keys appear when written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "frameborder",
        "bordercolor",
        "bordertype",
        "borderpx",
        "padding",
        "background",
        "backgroundcolor",
        "width",
        "height",
        "marginheight",
        "marginwidth",
        "positionx",
        "positiony"
})
public class Frame__ implements Parcelable {

    // Every field is a boxed type, so a key missing from the JSON stays null instead of taking a
    // default such as false or 0.
    @JsonProperty("frameborder")
    private Boolean frameborder;
    @JsonProperty("bordercolor")
    private String bordercolor;
    @JsonProperty("bordertype")
    private String bordertype;
    @JsonProperty("borderpx")
    private Integer borderpx;
    @JsonProperty("padding")
    private String padding;
    @JsonProperty("background")
    private String background;
    @JsonProperty("backgroundcolor")
    private String backgroundcolor;
    @JsonProperty("width")
    private Integer width;
    @JsonProperty("height")
    private Integer height;
    @JsonProperty("marginheight")
    private Integer marginheight;
    @JsonProperty("marginwidth")
    private Integer marginwidth;
    @JsonProperty("positionx")
    private Integer positionx;
    @JsonProperty("positiony")
    private Integer positiony;
    // Catch-all for JSON keys not named above; Jackson skips it as a normal property and reaches
    // it only through the any-setter and any-getter below. It starts as an empty map, so it is
    // never null on a newly built object.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    // Android rebuilds instances through this public static field: createFromParcel hands the
    // Parcel to the protected constructor, and newArray supplies the typed array used when an
    // array of frames is unparceled.
    public final static Parcelable.Creator<Frame__> CREATOR = new Creator<Frame__>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Frame__ createFromParcel(Parcel in) {
            return new Frame__(in);
        }

        public Frame__[] newArray(int size) {
            return (new Frame__[size]);
        }

    };

    // Reads in exactly the order writeToParcel wrote. readValue stores a type tag with each value,
    // so nulls and boxed values return as written, but reading out of order would cast a value
    // into the wrong field or silently swap same-typed fields such as width and height.
    protected Frame__(Parcel in) {
        this.frameborder = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        this.bordercolor = ((String) in.readValue((String.class.getClassLoader())));
        this.bordertype = ((String) in.readValue((String.class.getClassLoader())));
        this.borderpx = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.padding = ((String) in.readValue((String.class.getClassLoader())));
        this.background = ((String) in.readValue((String.class.getClassLoader())));
        this.backgroundcolor = ((String) in.readValue((String.class.getClassLoader())));
        this.width = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.height = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.marginheight = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.marginwidth = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.positionx = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.positiony = ((Integer) in.readValue((Integer.class.getClassLoader())));
        // The cast is unchecked: entries come back with whatever types were parceled, which for
        // JSON input are Strings, numbers, Booleans, Lists and Maps.
        this.additionalProperties = ((Map<String, Object>) in.readValue((Map.class.getClassLoader())));
    }

    // Jackson needs this no-argument constructor before it calls the setters.
    public Frame__() {
    }

    @JsonProperty("frameborder")
    public Boolean getFrameborder() {
        return frameborder;
    }

    @JsonProperty("frameborder")
    public void setFrameborder(Boolean frameborder) {
        this.frameborder = frameborder;
    }

    @JsonProperty("bordercolor")
    public String getBordercolor() {
        return bordercolor;
    }

    @JsonProperty("bordercolor")
    public void setBordercolor(String bordercolor) {
        this.bordercolor = bordercolor;
    }

    @JsonProperty("bordertype")
    public String getBordertype() {
        return bordertype;
    }

    @JsonProperty("bordertype")
    public void setBordertype(String bordertype) {
        this.bordertype = bordertype;
    }

    @JsonProperty("borderpx")
    public Integer getBorderpx() {
        return borderpx;
    }

    @JsonProperty("borderpx")
    public void setBorderpx(Integer borderpx) {
        this.borderpx = borderpx;
    }

    @JsonProperty("padding")
    public String getPadding() {
        return padding;
    }

    @JsonProperty("padding")
    public void setPadding(String padding) {
        this.padding = padding;
    }

    @JsonProperty("background")
    public String getBackground() {
        return background;
    }

    @JsonProperty("background")
    public void setBackground(String background) {
        this.background = background;
    }

    @JsonProperty("backgroundcolor")
    public String getBackgroundcolor() {
        return backgroundcolor;
    }

    @JsonProperty("backgroundcolor")
    public void setBackgroundcolor(String backgroundcolor) {
        this.backgroundcolor = backgroundcolor;
    }

    @JsonProperty("width")
    public Integer getWidth() {
        return width;
    }

    @JsonProperty("width")
    public void setWidth(Integer width) {
        this.width = width;
    }

    @JsonProperty("height")
    public Integer getHeight() {
        return height;
    }

    @JsonProperty("height")
    public void setHeight(Integer height) {
        this.height = height;
    }

    @JsonProperty("marginheight")
    public Integer getMarginheight() {
        return marginheight;
    }

    @JsonProperty("marginheight")
    public void setMarginheight(Integer marginheight) {
        this.marginheight = marginheight;
    }

    @JsonProperty("marginwidth")
    public Integer getMarginwidth() {
        return marginwidth;
    }

    @JsonProperty("marginwidth")
    public void setMarginwidth(Integer marginwidth) {
        this.marginwidth = marginwidth;
    }

    @JsonProperty("positionx")
    public Integer getPositionx() {
        return positionx;
    }

    @JsonProperty("positionx")
    public void setPositionx(Integer positionx) {
        this.positionx = positionx;
    }

    @JsonProperty("positiony")
    public Integer getPositiony() {
        return positiony;
    }

    @JsonProperty("positiony")
    public void setPositiony(Integer positiony) {
        this.positiony = positiony;
    }

    // Returns the map itself, so entries changed through it show up in the next serialization;
    // Jackson writes each entry as a top-level key beside the named ones.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Called by Jackson once for each JSON key that has no matching property; a repeated key
    // overwrites the earlier value. Example: reading {"width":200,"shadow":true} sets width to 200
    // and stores shadow=true here, and writing the object back gives both keys again with all null
    // fields omitted.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Writes the thirteen named fields, then the extra-keys map; a new field must go in at the
    // same position here and in the Parcel constructor.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(frameborder);
        dest.writeValue(bordercolor);
        dest.writeValue(bordertype);
        dest.writeValue(borderpx);
        dest.writeValue(padding);
        dest.writeValue(background);
        dest.writeValue(backgroundcolor);
        dest.writeValue(width);
        dest.writeValue(height);
        dest.writeValue(marginheight);
        dest.writeValue(marginwidth);
        dest.writeValue(positionx);
        dest.writeValue(positiony);
        // Every value in the map must be a type Parcel.writeValue accepts, or this call throws at
        // runtime.
        dest.writeValue(additionalProperties);
    }
}
