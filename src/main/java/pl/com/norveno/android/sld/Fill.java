/*
 * Describes a polygon fill: a color with opacity, or a graphic fill that is either a bitmap loaded
 * by file name or a pattern tile generated from a PolygonFillDataSet. The generated tile is cached
 * in graphicsFillBitmap. Setters that change the mark, its stroke or the size clear the cache, and
 * getGraphicsFillBitmap rebuilds the tile through BitmapFillFactory on the next call. The bitmap
 * is never parceled, so after unparceling a pattern tile is rebuilt on demand, while a loaded
 * bitmap needs setGraphicsFillHref again.
 */
package pl.com.norveno.android.sld;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.StyleResourcesReader;

public class Fill implements Parcelable, Cloneable{
	private static final int defaultOpacity = 255;
	
	private int fillOpacity = defaultOpacity;
    private PolygonFillDataSet fillDataSet = null;
    private String graphicsFillFileName;
	private Bitmap graphicsFillBitmap;
	private float graphicsFillSize;
    /**
     * Null means no color; it also becomes the pattern tile's background when the data set has
     * none.
     */
    private Integer fillColor;
    
    public Fill(){}

	public Fill(Parcel in) {
		// readValue lets a null color survive the round trip; the read order must match
		// writeToParcel.
		this.fillColor = (Integer) in.readValue(Integer.class.getClassLoader());
		this.fillOpacity = in.readInt();
		this.graphicsFillFileName = in.readString();
		this.graphicsFillSize = in.readFloat();
		this.fillDataSet = in.readParcelable(PolygonFillDataSet.class.getClassLoader());
	}
	
	public Fill(Fill origin) {
		this.fillColor = origin.fillColor;
		this.fillOpacity = origin.fillOpacity;
		this.graphicsFillFileName = origin.graphicsFillFileName;
		this.graphicsFillSize = origin.graphicsFillSize;
		// The data set is cloned so edits to the copy's pattern do not reach the original. A cached
		// pattern tile is not copied and is rebuilt on demand; a bitmap loaded from href is shared.
		this.fillDataSet = origin.fillDataSet != null ? origin.fillDataSet.clone() : null;
		this.graphicsFillBitmap = origin.fillDataSet == null ? origin.graphicsFillBitmap : null;
	}
	
	@Override
	public Fill clone() {
		return new Fill(this);
	}
	
	/**
	 * The first call creates the data set, and getGraphicsFillBitmap checks for that data set
	 * before it generates a tile.
	 */
	public void setFillMark(String mark) {
		if (fillDataSet == null) {
			fillDataSet = new PolygonFillDataSet();
		} else {
			// force graphicsFill to be regenerated - mark can differ
			graphicsFillBitmap = null;
		}
        fillDataSet.setMarkType(mark);
	}

    public PolygonFillDataSet getFillDataSet() {
        return fillDataSet;
    }
    
    /**
     * A null or empty string gives null, and Color.parseColor throws IllegalArgumentException on
     * text it cannot parse. Nothing changes when no mark was set or when the parsed value equals
     * fillColor.
     */
    public void setFillMarkStrokeColor(String strokeColor) {
    	Integer value = StringUtils.isNullOrEmpty(strokeColor) ? null : Color.parseColor(strokeColor);
    	
		if (fillDataSet != null
				&& !NumberUtils.equals(fillColor, value)) {
			fillDataSet.setMarkStrokeColor(value);
			graphicsFillBitmap = null;
		}
    }
    
    public int getPatternFillColor(){
    	// Throws a NullPointerException when no pattern mark was set. A mark without a stroke color
    	// is drawn in black, so black is its color.
    	Integer markStrokeColor = fillDataSet.getMarkStrokeColor();
    	return markStrokeColor != null ? markStrokeColor : Color.BLACK;
	}
    
	/**
	 * Unlike the String variant, this one needs a mark to be set, otherwise it throws
	 * NullPointerException, and it always clears the cached tile.
	 */
	public void setFillMarkStrokeColor(int fillColor) {
		fillDataSet.setMarkStrokeColor(fillColor);
        graphicsFillBitmap = null;
	}

	private static int makeOpaque(int fillColor) {
		return Color.argb(255, Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor));
	}
	
	/**
	 * Ignored when no mark was set; the tile is cleared only when the width actually changes.
	 */
	public void setFillMarkStrokeWidth(float width) {
		if( fillDataSet != null && fillDataSet.getMarkStrokeWidth() != width ) {
			fillDataSet.setMarkStrokeWidth(width);
			graphicsFillBitmap = null;
		}
	}
	
	public void setGraphicsFillHref(MetaDatabaseHelper dbh, String fileName) {
		if(!StringUtils.equals(graphicsFillFileName, fileName) || graphicsFillBitmap == null){
			// The bitmap loads only when the file name changes or no bitmap is held, so setting the
			// same name twice does not read the resource again.
			graphicsFillBitmap = StyleResourcesReader.getGraphicResource(dbh, fileName);
			graphicsFillFileName = fileName;
		}
	}
	
	public String getGraphicsFillFileName() {
		return graphicsFillFileName;
	}
	
	public Bitmap getGraphicsFillBitmap() {
		// With a mark set and nothing cached, a tile is generated and kept; otherwise the held
		// bitmap is returned, which is null for a plain color fill.
		if(fillDataSet != null && graphicsFillBitmap == null){
			graphicsFillBitmap = new BitmapFillFactory().generateFillBitmap(getPolygonFillDataSet());
		}
		return graphicsFillBitmap;
	}
	
    /**
     * Copies the current size into the data set before each build. The background comes from
     * fillColor only while the data set has none. So if the fill color is red at the first build,
     * a later setFillColor to blue still leaves the rebuilt tile's background red.
     */
    private PolygonFillDataSet getPolygonFillDataSet() {
        fillDataSet.setMarkSize(graphicsFillSize);
        
        if(fillDataSet.getBitmapFillColor() == null){
            fillDataSet.setBitmapFillColor(fillColor);
        }
        
        return fillDataSet;
    }

    public String getFillMark() {
    	return fillDataSet != null ? fillDataSet.getMarkType() : null;
    }

	/**
	 * The size is stored in every case, but the cached tile is cleared only when a mark is set and
	 * the size changes.
	 */
	public void setGraphicsFillSize(float graphicsFillSize) {
		if (fillDataSet != null && this.graphicsFillSize != graphicsFillSize) {
			graphicsFillBitmap = null;
		}
		this.graphicsFillSize = graphicsFillSize;
	}

	public float getGraphicsFillSize() {
		return graphicsFillSize;
	}

	/**
	 * A data set alone is not enough; it also needs a mark type.
	 */
	public boolean isPatternFill() {
		return fillDataSet != null && fillDataSet.getMarkType() != null;
	}
	
    /**
     * Null or empty clears the color; otherwise Color.parseColor accepts forms such as #RRGGBB,
     * #AARRGGBB and named colors, and throws IllegalArgumentException on others. Neither color
     * setter clears the cached tile.
     */
    public void setFillColor(final String value) {
        Integer newValue = StringUtils.isNullOrEmpty(value) ? null : Color.parseColor(value);
        
        if(! NumberUtils.equals(this.fillColor, newValue)) {
        	this.fillColor = newValue;
		}
    }
	
    public void setFillColor(final int value) {
    	this.fillColor = value;
    }
    
    public Integer getFillColor() {
    	return fillColor;
    }
    
	public void setFillOpacity(final int fillOpacity) {
		if(this.fillOpacity != fillOpacity) {
			this.fillOpacity = fillOpacity;
		}
	}

	public int getFillOpacity() {
		return this.fillOpacity;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(fillColor);
		dest.writeInt(fillOpacity);
		dest.writeString(graphicsFillFileName);
		dest.writeFloat(graphicsFillSize);
		dest.writeParcelable(fillDataSet, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<Fill> CREATOR = new Parcelable.Creator<Fill>() {
        public Fill createFromParcel(Parcel in) {
            return new Fill(in);
        }

        public Fill[] newArray(int size) {
            return new Fill[size];
        }
    };
}
