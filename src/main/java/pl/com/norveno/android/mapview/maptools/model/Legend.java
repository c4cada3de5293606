/*
 * Has no declared fields. Jackson's any-setter puts every JSON key into the map and the any-getter
 * writes them all back, so the legend passes through parsing and serialisation unchanged. The map
 * is also the only value written to and read from a Parcel.
 */
package pl.com.norveno.android.mapview.maptools.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

/**
 * The legend of a print template item; its properties are kept as they come.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Legend implements Parcelable {

    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    public final static Parcelable.Creator<Legend> CREATOR = new Creator<Legend>() {

        public Legend createFromParcel(Parcel in) {
            return new Legend(in);
        }

        public Legend[] newArray(int size) {
            return (new Legend[size]);
        }

    };

    @SuppressWarnings("unchecked")
    protected Legend(Parcel in) {
        // Must mirror writeToParcel, which writes only the map.
        this.additionalProperties = ((Map<String, Object>) in.readValue((Map.class.getClassLoader())));
    }

    public Legend() {
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // The live map, not a copy; changes made through it stick.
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
        dest.writeValue(additionalProperties);
    }
}
