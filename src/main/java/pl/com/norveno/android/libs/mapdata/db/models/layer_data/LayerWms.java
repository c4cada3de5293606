/*
 * WMS layer data: a link to a WmsServer, a comma-joined list of selected layer names, a matching
 * comma-joined style list and a CRS number. setLayerAndStyleList builds both lists from a
 * name-to-layer map, and the AsSet getters split them back. Parcelable support writes and reads
 * fields in one fixed order, marking whether the nullable crs is present with a byte. accept hands
 * this object to a LayerDataVisitor.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

@DatabaseTable(tableName = LayerWms.TABLE_NAME)
public class LayerWms extends LayerData implements Parcelable {

	public static final String TABLE_NAME = "layer_wms";
	public static final String LAYER_WMS_ID = "wms_server_id";
	public static final String LAYER_LIST = "layer_list";
	public static final String STYLE_LIST = "style_list";
	/**
	 * Also used as a regular expression by split and replaceAll; a comma has no special meaning
	 * there.
	 */
	public static final String SELECTED_LAYER_SEPARATOR = ",";
	public static final String CRS = "crs";

	@DatabaseField(columnName = LAYER_LIST, canBeNull = false)
	private String layerList;

	@DatabaseField(columnName = LAYER_WMS_ID, foreign = true, foreignAutoRefresh = true)
	private WmsServer wmsServer;
	
	@DatabaseField(columnName = CRS, canBeNull = false)
	private Integer crs;
	
	@DatabaseField(columnName = STYLE_LIST)
	private String styleList;

	public LayerWms() {
	}

	public String getLayerList() {
		return layerList;
	}

	/**
	 * Builds a new set on each call, which drops order and duplicates. It returns null when unset,
	 * and an empty list string gives a set holding one empty string.
	 */
	public HashSet<String> getLayerListAsSet() {
		if (layerList != null) {
			String[] selectedLayers = layerList.split(SELECTED_LAYER_SEPARATOR);
			return new HashSet<String>(Arrays.asList(selectedLayers));	
		} else {
			return null;
		}
	}
	
	public void setLayerList(String layerList) {
		this.layerList = layerList;
	}

	public void setStyleList(String styleList) {
		this.styleList = styleList;
	}

	/**
	 * Layer and style slots line up by position because both follow the map's iteration order. For
	 * example, with a to "s1" and b with no style iterated in that order, layerList becomes "a,b"
	 * and styleList "s1,". An empty map stores empty strings for both.
	 */
	public void setLayerAndStyleList(final HashMap<String, WmsServerLayer> layerNameToWmsLayer) {
		final StringBuilder buffer = new StringBuilder();
		final StringBuilder styleBuffer=new StringBuilder();
		for (final Map.Entry<String, WmsServerLayer> e : layerNameToWmsLayer.entrySet()) {
			if (buffer.length() > 0) {
				buffer.append(SELECTED_LAYER_SEPARATOR);
			}
			buffer.append(e.getKey());
			if(!StringUtils.isNullOrEmpty(e.getValue().getStyle())){
				styleBuffer.append(e.getValue().getStyle());
			}
			// A separator follows every layer, even one without a style, so the nth style slot
			// stays paired with the nth layer.
			styleBuffer.append(SELECTED_LAYER_SEPARATOR);
		}
		//delete empty separator in the end if needed
		if (styleBuffer.length() > 0) {
			// Removes the single separator left after the last style slot.
			styleBuffer.setLength(styleBuffer.length() - SELECTED_LAYER_SEPARATOR.length());
		}

		this.layerList = buffer.toString();
		// styles are stored only if at least one layer has a style
		this.styleList = !styleBuffer.toString().replaceAll(SELECTED_LAYER_SEPARATOR,"").isEmpty() ? styleBuffer.toString() : "";
	}

	public WmsServer getWmsServer() {
		return wmsServer;
	}

	public void setWmsServer(WmsServer wmsServer) {
		this.wmsServer = wmsServer;
	}

	// Parcelable
	// ----------------------------------------------------------------

	protected LayerWms(Parcel parcel) {
		// Reads fields in exactly the order writeToParcel writes them: id, layerList, wmsServer,
		// presence byte with crs, then styleList. Changing one side without the other corrupts
		// every later field.
		this.setId(parcel.readInt());
		this.layerList = parcel.readString();
		this.wmsServer = parcel.readParcelable(WmsServer.class.getClassLoader());
		// A zero byte means crs was null and no int follows.
		if (0 == parcel.readByte()) {
			this.crs = null;
			} else {
			this.crs = parcel.readInt();
			}
		this.styleList = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getId());
		dest.writeString(this.layerList);
		dest.writeParcelable(this.wmsServer, flags);
		// The presence byte lets a null crs survive the round trip, since a bare int cannot hold
		// null.
		if(this.crs == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeInt(this.crs);
		}
		dest.writeString(this.styleList);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<LayerWms> CREATOR = new Parcelable.Creator<LayerWms>() {
		public LayerWms createFromParcel(Parcel in) {
			return new LayerWms(in);
		}

		public LayerWms[] newArray(int size) {
			return new LayerWms[size];
		}
	};

	@Override
	public Layer.LayerType getLayerType() {
		return Layer.LayerType.WMS;
	}

	@Override
	public void accept(LayerDataVisitor layerVisitor) {
		layerVisitor.visit(this);
	}
	
	public Integer getCrs() {
		return crs;
	}

	public void setCrs(Integer crs) {
		this.crs = crs;
	}

	/**
	 * Splits like getLayerListAsSet; trailing empty style slots are dropped and positional pairing
	 * with layers is lost. getStyleList keeps the aligned form.
	 */
	public HashSet<String> getStyleListAsSet() {
		if (styleList != null) {
			String[] selectedStyles = styleList.split(SELECTED_LAYER_SEPARATOR);
			return new HashSet<String>(Arrays.asList(selectedStyles));
		} else {
			return null;
		}
	}

	public String getStyleList() {
		return this.styleList;
	}
}
