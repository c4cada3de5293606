/*
 * Holds one sub-stock line with its quantities and plan codes, and is Parcelable so it can be
 * carried inside a Stock or passed between screens. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, with the two floats between the first three strings and the
 * last four. Adding or reordering a field means changing both places together.
 */
package pl.com.jalrovia;

import android.os.Parcel;
import android.os.Parcelable;

public class SubStock implements Parcelable {
    String stockNr, orgDocumentNr, subStockNr, artNr, planPoz, planType, activityCd;
    float beginQuantity, stockQuantity;

    public static final Parcelable.Creator<SubStock> CREATOR = new Parcelable.Creator<SubStock>() {
        public SubStock createFromParcel(Parcel in) {
            return new SubStock(in);
        }

        public SubStock[] newArray(int size) {
            return new SubStock[size];
        }
    };

    /**
     * The two quantities come fourth and fifth, before artNr. This matches the parcel order, not
     * the order of the field declarations.
     */
    public SubStock(String _stockNr, String _orgDocumentNr, String _subStockNr, float _beginQuantity,
             float _stockQuantity, String _artNr, String _planPoz, String _planType, String _activityCd) {
        stockNr = _stockNr;
        orgDocumentNr = _orgDocumentNr;
        subStockNr = _subStockNr;
        beginQuantity = _beginQuantity;
        stockQuantity = _stockQuantity;
        artNr = _artNr;
        planPoz = _planPoz;
        planType = _planType;
        activityCd = _activityCd;
    }

    private SubStock(Parcel in) {
        stockNr = in.readString();
        orgDocumentNr = in.readString();
        subStockNr = in.readString();
        beginQuantity = in.readFloat();
        stockQuantity  = in.readFloat();
        artNr = in.readString();
		planPoz = in.readString();
		planType = in.readString();
		activityCd = in.readString();
    }

    @Override
    public String toString() {
        // String.valueOf yields the text null when subStockNr is null, rather than throwing.
        return String.valueOf(subStockNr);
    }

    /**
     * The ID is the sub-stock number, the same value getSubStockNr returns.
     */
    String getId() {
        return subStockNr;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stockNr);
        dest.writeString(orgDocumentNr);
        dest.writeString(subStockNr);
        dest.writeFloat(beginQuantity);
        dest.writeFloat(stockQuantity);
        dest.writeString(artNr);
        dest.writeString(planPoz);
		dest.writeString(planType);
		dest.writeString(activityCd);
    }

    @Override
    public int describeContents() {
        return 0;
    }

	public String getPlanPoz() {
		return planPoz;
	}

	public String getActivityCd() {
		return activityCd;
	}

	public String getPlanType() {
		return planType;
	}

	public String getSubStockNr() {
		return subStockNr;
	}

	public float getBeginQuantity() {
		return beginQuantity;
	}

	public float getStockQuantity() {
		return stockQuantity;
	}

	public String getArtNr() {
		return artNr;
	}
}
