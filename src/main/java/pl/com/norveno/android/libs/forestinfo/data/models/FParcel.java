/*
 * Maps one row of the f_parcel table through ORMLite (a land parcel's number, administrative
 * codes, register numbers, extra info and area) and implements Parcelable so it can be passed
 * between Android components. Only the eight String fields cross a Parcel. writeToParcel and the
 * Parcel constructor handle them in one fixed order, while parcelIntNum and parcelArea are left
 * out, so a copy rebuilt from a Parcel has both null. No field is marked as id, so ORMLite's
 * id-based DAO lookups have no key here.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FParcel.TABLE_NAME)
public class FParcel implements Parcelable {

    public static final String TABLE_NAME = "f_parcel";

    public static final String PARCEL_INT_NUM = "parcel_int_num";
    public static final String PARCEL_NR = "parcel_nr";
    public static final String COUNTY_CD = "county_cd";
    public static final String DISTRICT_CD = "district_cd";
    public static final String MUNICIPALITY_CD = "municipality_cd";
    public static final String COMMUNITY_CD = "community_cd";
    public static final String LAND_REGISTER_NR = "land_register_nr";
    public static final String DIST_COURT_REG_NR = "dist_court_reg_nr";
    public static final String PARCEL_ADD_INFO = "parcel_add_info";
    public static final String PARCEL_AREA = "parcel_area";

    /**
     * Internal parcel number. It is not part of the Parcel format, so it does not survive a round
     * trip through writeToParcel and createFromParcel.
     */
    @DatabaseField(columnName = PARCEL_INT_NUM)
    private Long parcelIntNum;

    @DatabaseField(columnName = PARCEL_NR)
    private String parcelNr;

    @DatabaseField(columnName = COUNTY_CD)
    private String countyCd;

    @DatabaseField(columnName = DISTRICT_CD)
    private String districtCd;

    @DatabaseField(columnName = MUNICIPALITY_CD)
    private String municipalityCd;

    @DatabaseField(columnName = COMMUNITY_CD)
    private String communityCd;

    @DatabaseField(columnName = LAND_REGISTER_NR)
    private String landRegisterNr;

    @DatabaseField(columnName = DIST_COURT_REG_NR)
    private String distCourtRegNr;

    @DatabaseField(columnName = PARCEL_ADD_INFO)
    private String parcelAddInfo;

    /**
     * Area kept as Float. Like parcelIntNum, it is skipped by both Parcel methods.
     */
    @DatabaseField(columnName = PARCEL_AREA)
    private Float parcelArea;


    /**
     * ORMLite needs this no-argument constructor to instantiate rows; the protected Parcel
     * constructor cannot serve that purpose.
     */
    public FParcel(){
    }

    public Long getParcelIntNum() {
        return parcelIntNum;
    }

    public void setParcelIntNum(Long parcelIntNum) {
        this.parcelIntNum = parcelIntNum;
    }

    public String getParcelNr() {
        return parcelNr;
    }

    public void setParcelNr(String parcelNr) {
        this.parcelNr = parcelNr;
    }

    public String getCountyCd() {
        return countyCd;
    }

    public void setCountyCd(String countyCd) {
        this.countyCd = countyCd;
    }

    public String getDistrictCd() {
        return districtCd;
    }

    public void setDistrictCd(String districtCd) {
        this.districtCd = districtCd;
    }

    public String getMunicipalityCd() {
        return municipalityCd;
    }

    public void setMunicipalityCd(String municipalityCd) {
        this.municipalityCd = municipalityCd;
    }

    public String getCommunityCd() {
        return communityCd;
    }

    public void setCommunityCd(String communityCd) {
        this.communityCd = communityCd;
    }

    public Float getParcelArea() {
        return parcelArea;
    }

    public void setParcelArea(Float parcelArea) {
        this.parcelArea = parcelArea;
    }

    public String getLandRegisterNr() {
        return landRegisterNr;
    }

    public void setLandRegisterNr(String landRegisterNr) {
        this.landRegisterNr = landRegisterNr;
    }

    public String getDistCourtRegNr() {
        return distCourtRegNr;
    }

    public void setDistCourtRegNr(String distCourtRegNr) {
        this.distCourtRegNr = distCourtRegNr;
    }

    public String getParcelAddInfo() {
        return parcelAddInfo;
    }

    public void setParcelAddInfo(String parcelAddInfo) {
        this.parcelAddInfo = parcelAddInfo;
    }


    /**
     * Each readString must match the writeString at the same position in writeToParcel. A new
     * field has to be added at the same place in both methods, or every later field shifts.
     */
    protected FParcel(Parcel in) {
        parcelNr = in.readString();
        countyCd = in.readString();
        districtCd = in.readString();
        municipalityCd = in.readString();
        communityCd = in.readString();
        landRegisterNr = in.readString();
        distCourtRegNr = in.readString();
        parcelAddInfo = in.readString();
    }

    /**
     * Android calls this factory to rebuild FParcel objects and arrays from a Parcel.
     */
    public static final Creator<FParcel> CREATOR = new Creator<FParcel>() {
        @Override
        public FParcel createFromParcel(Parcel in) {
            return new FParcel(in);
        }

        @Override
        public FParcel[] newArray(int size) {
            return new FParcel[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(parcelNr);
        dest.writeString(countyCd);
        dest.writeString(districtCd);
        dest.writeString(municipalityCd);
        dest.writeString(communityCd);
        dest.writeString(landRegisterNr);
        dest.writeString(distCourtRegNr);
        dest.writeString(parcelAddInfo);
    }




}
