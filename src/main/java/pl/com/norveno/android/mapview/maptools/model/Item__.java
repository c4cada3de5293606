/*
 * Represents the third level of the nested item tree: a type string, a Frame__, a map section, a
 * list of Item___ children and a legend. Jackson binds these five keys and keeps any others in
 * additionalProperties for output. The map key is held as an untyped java.util.Map instead of a
 * model class. For parceling, the six values go out and come back in one fixed order: type, frame,
 * map, child list, legend, extra keys.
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
        "map",
        "item",
        "legend"
})
public class Item__ implements Parcelable {

    @JsonProperty("type")
    private String type;
    @JsonProperty("frame")
    private Frame__ frame;
    // Declared with the raw java.util.Map imported above, so Jackson stores the JSON object under
    // map as nested maps, lists and plain values instead of a typed model.
    @JsonProperty("map")
    private Map map;
    @JsonProperty("item")
    private List<Item___> item = null;
    @JsonProperty("legend")
    private Legend legend;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public final static Parcelable.Creator<Item__> CREATOR = new Creator<Item__>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Item__ createFromParcel(Parcel in) {
            return new Item__(in);
        }

        public Item__[] newArray(int size) {
            return (new Item__[size]);
        }

    };

    // Reads six values in writeToParcel's order; moving any one shifts every later read onto the
    // wrong value.
    protected Item__(Parcel in) {
        this.type = ((String) in.readValue((String.class.getClassLoader())));
        this.frame = ((Frame__) in.readValue((Frame__.class.getClassLoader())));
        // Read back through readValue like any other value; its entries had to be types Parcel
        // accepts for writeValue to have succeeded.
        this.map = ((Map) in.readValue((Map.class.getClassLoader())));
        this.item = new ArrayList<>();
        // readList appends into the fresh ArrayList, so the field is non-null after unparceling
        // even when no children were written.
        in.readList(this.item, (Item___.class.getClassLoader()));
        this.legend = ((Legend) in.readValue((Legend.class.getClassLoader())));
        this.additionalProperties = ((Map<String, Object>) in.readValue((Map.class.getClassLoader())));
    }

    public Item__() {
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
    public Frame__ getFrame() {
        return frame;
    }

    @JsonProperty("frame")
    public void setFrame(Frame__ frame) {
        this.frame = frame;
    }

    @JsonProperty("map")
    public Map getMap() {
        return map;
    }

    @JsonProperty("map")
    public void setMap(Map map) {
        this.map = map;
    }

    @JsonProperty("item")
    public List<Item___> getItem() {
        return item;
    }

    @JsonProperty("item")
    public void setItem(List<Item___> item) {
        this.item = item;
    }

    @JsonProperty("legend")
    public Legend getLegend() {
        return legend;
    }

    @JsonProperty("legend")
    public void setLegend(Legend legend) {
        this.legend = legend;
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
        dest.writeValue(map);
        // The children are written as a list, not with writeValue, so the constructor must use
        // readList at the same step.
        dest.writeList(item);
        dest.writeValue(legend);
        dest.writeValue(additionalProperties);
    }
}
