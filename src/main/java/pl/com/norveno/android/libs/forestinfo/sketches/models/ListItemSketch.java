/*
 * Holds one row of a sketch list and carries it between Android components as a Parcelable. The
 * public constructor turns null or empty text into "" and maps the status code to a ControlType,
 * leaving the comment and numeric values as given. writeToParcel and the Parcel constructor must
 * move the fields in the same order. Each boxed number is preceded by a presence byte, and a null
 * status travels as the text "noStatus". The nested enums Type and ControlType map short codes to
 * constants: Type throws on an unknown code, while ControlType returns null.
 */
package pl.com.norveno.android.libs.forestinfo.sketches.models;

import android.os.Parcel;
import android.os.Parcelable;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class ListItemSketch implements Parcelable {

	public final String sketchComment;
	public final Integer arodesIntNum;
	public final String addressForest;
	public final String fullAddressForest;
	public final ControlType status;
	public final String creationDate;
	public final String year;
	public final String author;
	public final String sketchTypeCd;
	public final boolean hasDoc;
	public final Long forestSketchId;
	public final Float cutArea;
	public final Float redcArea;
	public final Float clumpArea;
	public final String measureCdZ;
	public final String cuttingType;
	public final String largeTimberPerc;
	public final String siteTypeCd;
	public final String standdensityIndex;
	public final String measureCdO;
	public final String cutYear;
	public final String soilPrepMethodCd;
	public final String skladGatUp;
	
	/**
	 * These three fields are not final, so callers may set them after construction; lmpSpecies is
	 * never set by the constructor and starts as null.
	 */
	public String lmpTypeCd;
	public String arodGoalD;
	public String lmpSpecies;

	public ListItemSketch(Long forestSketchId, String sketchTypeCd,
			String fullAddressForest, String addressForest,
			String status, String creationDate, String year,
			String author, String measureCdO, String siteTypeCd, String cutYear,
			String soilPrepMethodCd, String skladGatUp, String measureCdZ, String cuttingType,
			String largeTimberPerc, String standdensityIndex, boolean hasDoc,
			Integer arodesIntNum, String sketchComment, Float cutArea,
			Float redcArea, Float clumpArea, String lmpTypeCd, String arodGoalD) {
		super();
		this.forestSketchId = forestSketchId;
		this.sketchTypeCd = !StringUtils.isNullOrEmpty(sketchTypeCd) ? sketchTypeCd : "";
		this.addressForest = !StringUtils.isNullOrEmpty(addressForest) ? addressForest : "";
		this.fullAddressForest = !StringUtils.isNullOrEmpty(fullAddressForest) ? fullAddressForest : "";
		// Matching ignores case, so "c" gives TO_CONTROL; a null or unknown code gives a null
		// status.
		this.status = ControlType.valueByCode(status);
		this.creationDate = !StringUtils.isNullOrEmpty(creationDate) ? creationDate : "";
		this.year = !StringUtils.isNullOrEmpty(year) ? year : "";
		this.author = !StringUtils.isNullOrEmpty(author) ? author : "";
		this.measureCdO = !StringUtils.isNullOrEmpty(measureCdO) ? measureCdO : "";
		this.siteTypeCd = !StringUtils.isNullOrEmpty(siteTypeCd) ? siteTypeCd : "";
		this.cutYear = !StringUtils.isNullOrEmpty(cutYear) ? cutYear : "";
		this.soilPrepMethodCd = !StringUtils.isNullOrEmpty(soilPrepMethodCd) ? soilPrepMethodCd : "";
		this.skladGatUp = !StringUtils.isNullOrEmpty(skladGatUp) ? skladGatUp : "";
		this.measureCdZ = !StringUtils.isNullOrEmpty(measureCdZ) ? measureCdZ : "";
		this.cuttingType = !StringUtils.isNullOrEmpty(cuttingType) ? cuttingType : "";
		this.largeTimberPerc = !StringUtils.isNullOrEmpty(largeTimberPerc) ? largeTimberPerc : "";
		this.standdensityIndex = !StringUtils.isNullOrEmpty(standdensityIndex) ? standdensityIndex : "";;
		this.hasDoc = hasDoc;
		this.arodesIntNum = arodesIntNum;
		// Unlike the text fields above, sketchComment and the numbers are stored as given and may
		// be null.
		this.sketchComment = sketchComment;
		this.cutArea = cutArea;
		this.redcArea = redcArea;
		this.clumpArea = clumpArea;
		this.lmpTypeCd = lmpTypeCd;
		this.arodGoalD = arodGoalD;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one method without the
	 * other shifts every later value.
	 */
	protected ListItemSketch(Parcel in) {
		// A 0 byte means the value was null and nothing follows; any other byte means the value
		// comes next.
		if (in.readByte() == 0) {
			forestSketchId = null;
		} else {
			forestSketchId = in.readLong();
		}
		addressForest = in.readString();
		fullAddressForest = in.readString();
		creationDate = in.readString();
		year = in.readString();
		author = in.readString();
		sketchTypeCd = in.readString();
		hasDoc = in.readByte() != 0;
		if (in.readByte() == 0) {
			arodesIntNum = null;
		} else {
			arodesIntNum = in.readInt();
		}
		sketchComment = in.readString();
		if (in.readByte() == 0) {
			cutArea = null;
		} else {
			cutArea = in.readFloat();
		}
		if (in.readByte() == 0) {
			redcArea = null;
		} else {
			redcArea = in.readFloat();
		}
		if (in.readByte() == 0) {
			clumpArea = null;
		} else {
			clumpArea = in.readFloat();
		}
		measureCdZ = in.readString();
		cuttingType = in.readString();
		largeTimberPerc = in.readString();
		siteTypeCd = in.readString();
		standdensityIndex = in.readString();
		measureCdO = in.readString();
		cutYear = in.readString();
		soilPrepMethodCd = in.readString();
		skladGatUp = in.readString();
		// The "noStatus" marker restores a null status; any other text is looked up with
		// valueByCode.
		String statusCode = in.readString();
		if("noStatus".equalsIgnoreCase(statusCode)){
			status = null;
		} else {
			status = ControlType.valueByCode(statusCode);
		}
		lmpTypeCd = in.readString();
		arodGoalD = in.readString();
		lmpSpecies = in.readString(); 
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel primitives cannot carry null, so a 0 or 1 presence byte goes first; the reader
		// checks it before reading the long.
		if (forestSketchId == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(forestSketchId);
		}
		dest.writeString(addressForest);
		dest.writeString(fullAddressForest);
		dest.writeString(creationDate);
		dest.writeString(year);
		dest.writeString(author);
		dest.writeString(sketchTypeCd);
		dest.writeByte((byte) (hasDoc ? 1 : 0));
		if (arodesIntNum == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeInt(arodesIntNum);
		}
		dest.writeString(sketchComment);
		if (cutArea == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeFloat(cutArea);
		}
		if (redcArea == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeFloat(redcArea);
		}
		if (clumpArea == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeFloat(clumpArea);
		}
		dest.writeString(measureCdZ);
		dest.writeString(cuttingType);
		dest.writeString(largeTimberPerc);
		dest.writeString(siteTypeCd);
		dest.writeString(standdensityIndex);
		dest.writeString(measureCdO);
		dest.writeString(cutYear);
		dest.writeString(soilPrepMethodCd);
		dest.writeString(skladGatUp);
		// A null status is written as the "noStatus" marker, which the Parcel constructor turns
		// back into null.
		if (status == null) {
			dest.writeString("noStatus");
		} else {
			dest.writeString(status.code);
		}
		dest.writeString(lmpTypeCd);
		dest.writeString(arodGoalD);
		dest.writeString(lmpSpecies);
	}

	/**
	 * Android finds this field by its name when rebuilding the object from a Parcel, which is why
	 * it stays even though nothing here refers to it.
	 */
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<ListItemSketch> CREATOR = new Parcelable.Creator<ListItemSketch>() {
		@Override
		public ListItemSketch createFromParcel(Parcel in) {
			return new ListItemSketch(in);
		}

		@Override
		public ListItemSketch[] newArray(int size) {
			return new ListItemSketch[size];
		}
	};

	/**
	 * Pairs a one-letter type code with an integer view type. Both lookups throw
	 * IllegalArgumentException when nothing matches, including a null code: findByTypeCode("O")
	 * gives ODNOWIENIOWY and findByViewCode(1) gives ZREBOWY.
	 */
	public static enum Type {
		ZREBOWY(1, "z"),
		ODNOWIENIOWY(2, "o");
		
		public final String typeCd;
		public final Integer viewType;

		private Type(Integer viewType, String typeCd) {
			this.viewType = viewType;
			this.typeCd = typeCd;
		}
		
		public static Type findByTypeCode(String typeCode) {
			for (Type type : Type.values()) {
				if(type.typeCd.equalsIgnoreCase(typeCode)) {
					return type;
				}
			}
			throw new IllegalArgumentException("No such type: " + typeCode);
		}
		
		public static Type findByViewCode(int viewCode) {
			for (Type type : Type.values()) {
				// The int argument is boxed, so Integer.equals compares values; for example, 2
				// matches ODNOWIENIOWY.
				if(type.viewType.equals(viewCode)) {
					return type;
				}
			}
			throw new IllegalArgumentException("No such view type: " + viewCode);
		}
	}
	
	/**
	 * Status codes, each with a display name. valueByCode returns null instead of throwing, so
	 * callers must allow a null status.
	 */
	public static enum ControlType {
		TO_CONTROL("C", "do kontroli"),
		TO_APPROVE("P", "do zatwierdzenia"),
		APPROVED("A", "zatwierdzony"),
		REJECTED("R", "odrzucony"),
		IN_PREPARATION("I", "roboczy"),
		CANCELED("D", "anulowany");
		
		public final String code;
		public final String name;

		private ControlType(String code, String name) {
			this.code = code;
			this.name = name;
		}
		
		public static ControlType valueByCode(String code) {
			for (ControlType type : ControlType.values()) {
				if(type.code.equalsIgnoreCase(code)) {
					return type;
				}
			}
			return null;
		}
	}
}
