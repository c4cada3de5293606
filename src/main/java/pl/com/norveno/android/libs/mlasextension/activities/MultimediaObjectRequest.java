/*
 * Pairs a multimedia request URI with a column name in a Parcelable, so the pair can travel in an
 * Intent or Bundle and be rebuilt through CREATOR.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MultimediaObjectRequest implements Parcelable {
	public final Uri multimediaRequestUri;
	public final String multimediaColumn;

	public MultimediaObjectRequest(Uri multimediaRequestUri, String multimediaColumn) {
		this.multimediaRequestUri = multimediaRequestUri;
		this.multimediaColumn = multimediaColumn;
	}

	/**
	 * Fields are read in the same order writeToParcel writes them. Changing one order without the
	 * other mixes up the URI and the string.
	 */
	public MultimediaObjectRequest(Parcel in) {
		multimediaRequestUri = in.readParcelable(Uri.class.getClassLoader());
		multimediaColumn = in.readString();
	}

	@Override
	public int describeContents() {
		// Zero reports that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(multimediaRequestUri, flags);
		dest.writeString(multimediaColumn);
	}

	public static final Creator<MultimediaObjectRequest> CREATOR = new Creator<MultimediaObjectRequest>() {
		@Override
		public MultimediaObjectRequest createFromParcel(Parcel source) {
			return new MultimediaObjectRequest(source);
		}

		@Override
		public MultimediaObjectRequest[] newArray(int size) {
			return new MultimediaObjectRequest[size];
		}
	};

}
