/*
 * Represents the top node of a nested item tree: a type string, a frame and a list of Item_
 * children, mapped to and from JSON by Jackson and passable through an Android Parcel. Unknown
 * JSON keys land in additionalProperties and are written back on output. The Parcel constructor
 * must read the type, the frame, the child list and the extra map in the order writeToParcel
 * writes them.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "type",
        "frame",
        "item"
})
public class Item implements Parcelable {

    @JsonProperty("type")
    private String type;
    @JsonProperty("frame")
    private Frame frame;
    // Stays null until JSON supplies an item key or setItem runs, so a fresh object serializes
    // without it.
    @JsonProperty("item")
    private List<Item_> item = null;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public final static Parcelable.Creator<Item> CREATOR = new Creator<Item>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        public Item[] newArray(int size) {
            return (new Item[size]);
        }

    };

    protected Item(Parcel in) {
        this.type = ((String) in.readValue((String.class.getClassLoader())));
        this.frame = ((Frame) in.readValue((Frame.class.getClassLoader())));
        // readList fills a list it is handed instead of returning one, so the empty ArrayList is
        // made first; after unparceling this field is never null, and a list written as null comes
        // back empty.
        this.item = new ArrayList<>();
        in.readList(this.item, (Item_.class.getClassLoader()));
        this.additionalProperties = ((Map<String, Object>) in.readValue((Map.class.getClassLoader())));
    }

    public Item() {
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
    public Frame getFrame() {
        return frame;
    }

    @JsonProperty("frame")
    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    @JsonProperty("item")
    public List<Item_> getItem() {
        return item;
    }

    @JsonProperty("item")
    public void setItem(List<Item_> item) {
        this.item = item;
    }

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
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(type);
        dest.writeValue(frame);
        // writeList records the size and then each child through writeValue, so every Item_ is
        // parceled by its own writeToParcel.
        dest.writeList(item);
        dest.writeValue(additionalProperties);
    }
}
