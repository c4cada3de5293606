/*
 * Represents the second level of the nested item tree: a type string, a Frame_ and a list of
 * Item__ children. Jackson binds the three named keys and keeps any others in additionalProperties
 * for output. For parceling, type, frame, child list and extra map are written and read back in
 * that one order, and each child is parceled by Item__'s own code.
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
public class Item_ implements Parcelable {

    @JsonProperty("type")
    private String type;
    @JsonProperty("frame")
    private Frame_ frame;
    // Null until set, which keeps the key out of the JSON output under NON_NULL.
    @JsonProperty("item")
    private List<Item__> item = null;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    public final static Parcelable.Creator<Item_> CREATOR = new Creator<Item_>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Item_ createFromParcel(Parcel in) {
            return new Item_(in);
        }

        public Item_[] newArray(int size) {
            return (new Item_[size]);
        }

    };

    protected Item_(Parcel in) {
        this.type = ((String) in.readValue((String.class.getClassLoader())));
        this.frame = ((Frame_) in.readValue((Frame_.class.getClassLoader())));
        // The list is created before readList because readList appends into an existing list; the
        // class loader lets it rebuild Item__ children, and the result is an empty list rather
        // than null when no children were written.
        this.item = new ArrayList<>();
        in.readList(this.item, (Item__.class.getClassLoader()));
        this.additionalProperties = ((Map<String, Object>) in.readValue((Map.class.getClassLoader())));
    }

    public Item_() {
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
    public Frame_ getFrame() {
        return frame;
    }

    @JsonProperty("frame")
    public void setFrame(Frame_ frame) {
        this.frame = frame;
    }

    @JsonProperty("item")
    public List<Item__> getItem() {
        return item;
    }

    @JsonProperty("item")
    public void setItem(List<Item__> item) {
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
        // Writes the child count followed by each Item__, which the Parcel constructor reads back
        // with readList.
        dest.writeList(item);
        dest.writeValue(additionalProperties);
    }
}
