/*
 * Describes one project by its name, directory, layer count and last modification time, and can be
 * passed between Android components as a Parcelable. The parcel constructor reads the fields in
 * exactly the order writeToParcel writes them: name, absolute directory path, layer count, then
 * time. Only numberOfLayers can change after construction.
 */
package pl.com.norveno.android.tmp;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ProjectItem implements Parcelable {

	/*
	 * --------------------------------------------------------------------------
	 * PARCELABLE
	 * --------------------------------------------------------------------------
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable requires this static CREATOR field; the platform uses it to rebuild single items
	 * and arrays of items from a parcel.
	 */
	public static final Parcelable.Creator<ProjectItem> CREATOR = new Parcelable.Creator<ProjectItem>() {

		@Override
		public ProjectItem createFromParcel(Parcel source) {
			return new ProjectItem(source);
		}

		@Override
		public ProjectItem[] newArray(int size) {
			return new ProjectItem[size];
		}
	};

	/**
	 * Create object from parcel
	 * 
	 * @param source
	 */
	public ProjectItem(Parcel source) {
		// Reads must keep the same order and types as writeToParcel, or later fields pick up the
		// wrong values.
		this.name = source.readString();
		this.projectDir = new File(source.readString());
		this.numberOfLayers = source.readInt();
		this.lastModificationTime = source.readLong();
	}

	/**
	 * to parcel
	 * 
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		// Only the absolute path is written; the reading constructor rebuilds a File from it.
		dest.writeString(projectDir.getAbsolutePath());
		dest.writeInt(numberOfLayers);
		dest.writeLong(lastModificationTime);
	}

	/*
	 * --------------------------------------------------------------------------
	 * PROJECT ITEM
	 * --------------------------------------------------------------------------
	 */

	public final String name;
	public final File projectDir;
	public int numberOfLayers = -1;
	public final long lastModificationTime;

	public ProjectItem(String name, File projectDir, int numberOfLayers,
			long lastModificationTime) {
		this.name = name;
		this.projectDir = projectDir;
		this.numberOfLayers = numberOfLayers;
		this.lastModificationTime = lastModificationTime;
	}

	public int getNumberOfLayers() {
		return numberOfLayers;
	}

	public void setNumberOfLayers(int numberOfLayers) {
		this.numberOfLayers = numberOfLayers;
	}

}
