/*
 * Holds what a label shows: a prefix and a suffix with control whitespace stripped, plus a list of
 * column names and a list of connector strings, all written to a Parcel in that order.
 */
package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LabelContent implements Parcelable {

	private String prefix = "";
	private String suffix = "";
	
	/**
	 * The getters return these live lists, so a caller's changes show up here.
	 */
	private List<String> labelColumns;
	private List<String> labelsConnectors;
	
	
	public LabelContent(){
		labelColumns = new ArrayList<String>();
		labelsConnectors = new ArrayList<String>();
	}

	/**
	 * createStringArrayList returns null for a list written as null; the reads follow
	 * writeToParcel's order.
	 */
	public LabelContent(Parcel in) {
		this.prefix = in.readString();
		this.suffix = in.readString();
		this.labelColumns = in.createStringArrayList();
		this.labelsConnectors = in.createStringArrayList();
	}

	public String getPrefix() {
		return prefix;
	}
	
	public void setPrefix(String prefix) {
		// The pattern removes runs of any whitespace except the plain space, so "a\tb\nc d"
		// becomes "abc d"; a null argument throws NullPointerException.
		this.prefix = prefix.replaceAll("[^\\S ]+", "").replace("\r", "");
	}

	public List<String> getLabelColumns() {
		return labelColumns;
	}

	public void addLabelColumn(String labelColumn) {
		this.labelColumns.add(labelColumn);
	}
	
	public List<String> getLabelsConnectors() {
		return labelsConnectors;
	}

	public void addLabelConnector(String labelConnector) {
		this.labelsConnectors.add(labelConnector);
	}
	
	public String getSuffix() {
		return suffix;
	}
	
	public void setSuffix(String suffix) {
		// Same cleaning as setPrefix.
		this.suffix = suffix.replaceAll("[^\\S ]+", "").replace("\r", "");	
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.prefix);
		dest.writeString(this.suffix);
		dest.writeStringList(this.labelColumns);
		dest.writeStringList(this.labelsConnectors);
	}
	
	public static final Parcelable.Creator<LabelContent> CREATOR = new Parcelable.Creator<LabelContent>() {
        public LabelContent createFromParcel(Parcel in) {
            return new LabelContent(in);
        }

        public LabelContent[] newArray(int size) {
            return new LabelContent[size];
        }
    };
}
