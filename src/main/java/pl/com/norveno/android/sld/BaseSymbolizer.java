/*
 * Carries the scale range and style name shared by every symbolizer subclass and writes them to a
 * Parcel; a subclass's Parcel constructor calls the protected Parcel constructor here before it
 * reads its own fields.
 */
package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

import pl.com.norveno.android.libs.properties.AppProperties;

public abstract class BaseSymbolizer implements Parcelable {

	private final float minScale;
	private final float maxScale;
	private final String sldName;
	
	protected BaseSymbolizer(String sldName, float minScale, float maxScale) {
		this.sldName = sldName;
		this.minScale = minScale;
		this.maxScale = maxScale;
	}
	
	protected BaseSymbolizer(BaseSymbolizer origin) {
		this.maxScale = origin.maxScale;
		this.minScale = origin.minScale;
		this.sldName = origin.sldName;
	}
	
	/**
	 * Reads the maximum scale, then the minimum scale, then the name, the same order writeToParcel
	 * writes them; reading the two floats the other way round would swap the scales.
	 */
	protected BaseSymbolizer(Parcel in){
		this.maxScale = in.readFloat();
		this.minScale = in.readFloat();
		this.sldName = in.readString();
	}
	
	public float getMaxScale(){
		return maxScale;
	}
	
	public float getMinScale(){
		return minScale;
	}
	
	public String getSldName() {
		return sldName;
	}
	
	protected String getSldDirPath() {
		return AppProperties.getInstance().getAppPath();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(this.maxScale);
		dest.writeFloat(this.minScale);
		dest.writeString(this.sldName);
	}
}
