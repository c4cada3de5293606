/*
 * Models one frame's border, padding, background, size, margin and position settings, read from
 * and written to JSON by Jackson and carried between Android components in a Parcel. The named
 * keys each bind to a nullable field, and background here holds a true/false flag instead of text.
 * Keys the class does not name go into additionalProperties and are written back out, so they are
 * not lost on a round trip. The Parcel constructor must read the fourteen values in the same
 * sequence writeToParcel writes them.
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
 * With NON_NULL, any field still null is dropped from the output instead of being written as null;
 * the property order governs the sequence of the named keys.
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
public class Frame___ implements Parcelable {

    // Boxed types let null stand for a key the JSON did not contain, which NON_NULL then leaves
    // out when writing.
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
    // A Boolean, so Jackson expects JSON true or false for this key; the parcel code reads it back
    // with the Boolean type to match.
    @JsonProperty("background")
    private Boolean background;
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
    // Excluded from normal binding and filled only through setAdditionalProperty; the initial
    // empty HashMap means callers can add entries before any JSON is read.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    // Platform entry point for unparceling; it must stay public, static and named CREATOR for
    // Parcel to find it.
    public final static Parcelable.Creator<Frame___> CREATOR = new Creator<Frame___>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Frame___ createFromParcel(Parcel in) {
            return new Frame___(in);
        }

        public Frame___[] newArray(int size) {
            return (new Frame___[size]);
        }

    };

    // Mirrors writeToParcel one value at a time: frameborder first, additionalProperties last.
    // readValue returns null for a value written as null, so nullable fields keep their null state
    // across the parcel.
    protected Frame___(Parcel in) {
        this.frameborder = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        this.bordercolor = ((String) in.readValue((String.class.getClassLoader())));
        this.bordertype = ((String) in.readValue((String.class.getClassLoader())));
        this.borderpx = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.padding = ((String) in.readValue((String.class.getClassLoader())));
        // Read as a Boolean because this class stores background as a flag; reading it with
        // another type would fail the cast.
        this.background = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        this.backgroundcolor = ((String) in.readValue((String.class.getClassLoader())));
        this.width = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.height = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.marginheight = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.marginwidth = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.positionx = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.positiony = ((Integer) in.readValue((Integer.class.getClassLoader())));
        // The map arrives as a new instance holding the parceled entries; its generic type is not
        // checked at runtime.
        this.additionalProperties = ((Map<String, Object>) in.readValue((Map.class.getClassLoader())));
    }

    // Left empty for Jackson, which creates the object first and then fills fields through the
    // setters.
    public Frame___() {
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
    public Boolean getBackground() {
        return background;
    }

    @JsonProperty("background")
    public void setBackground(Boolean background) {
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

    // Jackson flattens this map into the output, writing each entry as its own key at the same
    // level as frameborder and the rest.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Each unknown key read from JSON is stored here by name; for input
    // {"positionx":10,"zindex":3}, positionx becomes 10 and zindex=3 lands in this map.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    // Zero means the parceled data holds no file descriptors.
    @Override
    public int describeContents() {
        return 0;
    }

    // Fourteen writes in fixed order, the thirteen fields and then the map; the flags argument is
    // not used.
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
        // The map must hold only values Parcel can serialize, otherwise writeValue throws here.
        dest.writeValue(additionalProperties);
    }
}
