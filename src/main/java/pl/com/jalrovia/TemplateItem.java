/*
 * Holds a text template with its ID and numeric type, and is Parcelable so it can be passed
 * between screens. The Parcel constructor reads templateID, text and type in the same order
 * writeToParcel writes them.
 */
package pl.com.jalrovia;

import android.os.Parcel;
import android.os.Parcelable;

public class TemplateItem implements Parcelable{
	String text;
	int type, templateID;

	public static final Parcelable.Creator<TemplateItem> CREATOR = new Parcelable.Creator<TemplateItem>() {
		public TemplateItem createFromParcel(Parcel in) {
			return new TemplateItem(in);
		}

		public TemplateItem[] newArray(int size) {
			return new TemplateItem[size];
		}
	};

	TemplateItem(int templateID, String text, int type) {
		this.templateID = templateID;
		this.text = text;
		this.type = type;
	}

	TemplateItem(Parcel in) {
		templateID = in.readInt();
		text = in.readString();
		type = in.readInt();
	}

	public String getTemplateText() {
		return this.text;
	}

	public int getTemplateType() {
		return this.type;
	}

	@Override
	public String toString() {
		// Adapters and list views display the template by its text.
		return this.text;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(templateID);
		dest.writeString(text);
		dest.writeInt(type);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
