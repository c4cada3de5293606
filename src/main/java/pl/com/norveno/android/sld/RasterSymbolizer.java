/*
 * Style for raster layers that adds only an opacity, 255 by default, to the base symbolizer and
 * carries it through Parcel and copy construction.
 */
package pl.com.norveno.android.sld;

import android.os.Parcel;

public class RasterSymbolizer extends BaseSymbolizer {
	
	private final static int defaultOpacity = 255;

	protected RasterSymbolizer(String layerTag, float transparencyPercent, float brightnessPercent) {
		super(layerTag, transparencyPercent, brightnessPercent);
	}

	protected RasterSymbolizer(Parcel in) {
		super(in);
		opacity = in.readInt();
	}
	
	protected RasterSymbolizer(RasterSymbolizer source) {
		super(source);
		this.opacity = source.getOpacity();
	}

	/**
	 * Field initializers run after the superclass constructor and before the constructor body, so
	 * the default is set first and then overwritten by the Parcel or copy constructor.
	 */
	private int opacity = defaultOpacity;
	
	public static final Creator<RasterSymbolizer> CREATOR = new Creator<RasterSymbolizer>() {

		@Override
		public RasterSymbolizer createFromParcel(Parcel in) {
			return new RasterSymbolizer(in);
		}

		@Override
		public RasterSymbolizer[] newArray(int size) {
			return new RasterSymbolizer[size];
		}

	};

	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		// Written after the superclass fields, matching the read in the Parcel constructor.
		dest.writeInt(opacity);
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
