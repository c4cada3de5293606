/*
 * Describes one project for display and is passed between Android components as a Parcelable. Only
 * the human-readable size can change after construction, and ProjectSizeAsyncLoader sets it once
 * it has summed the files. The parcel constructor reads fields in exactly the order writeToParcel
 * writes them, so the two must always change together.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ProjectItem  implements Parcelable {

	public final String name;
    public final int epsg;
    public final long lastModificationTime;
    public final File projectDir;
    /**
     * Display text rather than a byte count, replaced through setProjectSize when the background
     * size calculation finishes.
     */
    private String projectSize;
    public final boolean isValid;
    public final boolean isVersionValid;

    public ProjectItem(String name, int epsg, long lastModificationTime, File projectDir, String projectSize, boolean isValid, boolean isVersionValid){
    	this.name = name;
    	this.epsg = epsg;
    	this.lastModificationTime = lastModificationTime;
    	this.projectDir = projectDir;
    	this.projectSize = projectSize;
    	this.isValid = isValid;
    	this.isVersionValid = isVersionValid;
    }

    public String getProjectSize() {
        return projectSize;
    }

    public void setProjectSize(String projectSize) {
        this.projectSize = projectSize;
    }


    public ProjectItem(Parcel in){
        name = in.readString();
    	epsg = in.readInt();
    	lastModificationTime = in.readLong();
    	projectDir = new File(in.readString());
        projectSize = in.readString();
    	// Both flags travel in one two-element boolean array, with validity first and version
    	// validity second.
    	boolean [] temp = in.createBooleanArray();
    	isValid = temp[0];
    	isVersionValid = temp[1];
    }

    public static final Parcelable.Creator<ProjectItem> CREATOR = new Parcelable.Creator<ProjectItem>() {
    	public ProjectItem createFromParcel(Parcel in) {
    		return new ProjectItem(in);
    	}

    	public ProjectItem[] newArray(int size) {
    		return new ProjectItem[size];
    	}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
		dest.writeInt(epsg);
		dest.writeLong(lastModificationTime);
		if(projectDir!=null){
			dest.writeString(projectDir.getAbsolutePath());
		}
        dest.writeString(projectSize);
		dest.writeBooleanArray(new boolean [] {isValid, isVersionValid});
	}
}
