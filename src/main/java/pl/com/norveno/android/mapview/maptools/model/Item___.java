/*
 * Jackson maps the JSON keys type and frame onto fields, collects any other key into
 * additionalProperties, and writes those back alongside the known ones; null values are omitted on
 * output. The same three values are also carried through an Android Parcel, so the object can
 * travel in intents and bundles.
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
 * An item of the fourth level of a print template: its type and frame; other properties are kept
 * as they come.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "type",
        "frame"
})
public class Item___ implements Parcelable {

    @JsonProperty("type")
    private String type;
    @JsonProperty("frame")
    private Frame___ frame;
    // Filled by setAdditionalProperty for every unrecognised JSON key; a repeated key overwrites
    // the earlier value.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    public final static Parcelable.Creator<Item___> CREATOR = new Creator<Item___>() {

        public Item___ createFromParcel(Parcel in) {
            return new Item___(in);
        }

        public Item___[] newArray(int size) {
            return (new Item___[size]);
        }

    };

    @SuppressWarnings("unchecked")
    protected Item___(Parcel in) {
        // Reads must follow the write order in writeToParcel: type, frame, then the map.
        this.type = ((String) in.readValue((String.class.getClassLoader())));
        this.frame = ((Frame___) in.readValue((Frame___.class.getClassLoader())));
        this.additionalProperties = ((Map<String, Object>) in.readValue((Map.class.getClassLoader())));
    }

    public Item___() {
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("frame")
    public Frame___ getFrame() {
        return frame;
    }

    @JsonProperty("frame")
    public void setFrame(Frame___ frame) {
        this.frame = frame;
    }

    // Returns the live map, not a copy, so changes made through it alter this object.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(type);
        dest.writeValue(frame);
        dest.writeValue(additionalProperties);
    }
}
