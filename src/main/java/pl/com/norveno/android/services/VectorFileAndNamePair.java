/*
 * Holds a vector file's absolute path and its layer name as an immutable pair that can travel
 * between components as a Parcel. writeToParcel writes the path and then the name, and CREATOR
 * rebuilds instances through the Parcel constructor.
 */
package pl.com.norveno.android.services;

import android.os.Parcel;
import android.os.Parcelable;

public class VectorFileAndNamePair implements Parcelable {

	private final String fileAbsolutePath;
	private final String layerName;

	public VectorFileAndNamePair(String fileAbsolutePath, String layerName) {
		super();
		this.fileAbsolutePath = fileAbsolutePath;
		this.layerName = layerName;
	}

	public String getFileAbsolutePath() {
		return fileAbsolutePath;
	}

	public String getLayerName() {
		return layerName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.fileAbsolutePath);
		dest.writeString(this.layerName);
	}

	/**
	 * The reads must follow writeToParcel's order, because swapping them would swap the path and
	 * the name.
	 */
	protected VectorFileAndNamePair(Parcel in) {
		this.fileAbsolutePath = in.readString();
		this.layerName = in.readString();
	}

	public static final Creator<VectorFileAndNamePair> CREATOR = new Creator<VectorFileAndNamePair>() {
		@Override
		public VectorFileAndNamePair createFromParcel(Parcel source) {
			return new VectorFileAndNamePair(source);
		}

		@Override
		public VectorFileAndNamePair[] newArray(int size) {
			return new VectorFileAndNamePair[size];
		}
	};
}
