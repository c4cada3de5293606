/*
 * Holds one note record as plain properties, each behind a getter and setter, and Jackson maps
 * them to and from JSON. Only noteSynchroDate and noteSaveDate are Date values, and they use a
 * fixed "yyyy-MM-dd HH:mm:ss" string form. Every other date and every quantity is kept as a string
 * exactly as given. noteOwner and noteType are primitives, so an absent value reads as 0 rather
 * than null.
 */
package pl.com.jalrovia.sync.models;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

public class EncryptedNoteModel {

    private String addressForest;
    /**
     * Same field name as in EncryptedRecommendationModel, InsertedNoteTime, KeysToUpdate and
     * EncryptedKeysToUpdate, which all carry a noteUuid string.
     */
    private String noteUuid;
    /**
     * A new model, or one filled from JSON without this field, keeps 0 here, so 0 cannot be told
     * apart from an unset owner.
     */
    private long noteOwner;
    /**
     * The pattern gives no timezone, so Jackson uses its default zone, UTC. Milliseconds are
     * dropped: a Date at 10:15:30.750 comes back as 10:15:30.000.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", shape = JsonFormat.Shape.STRING)
    private Date noteSynchroDate;
    /**
     * Same pattern and rounding as noteSynchroDate. Changing either pattern changes what is
     * written and what can be read back.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", shape = JsonFormat.Shape.STRING)
    private Date noteSaveDate;
    /**
     * Stored and returned as given; nothing here trims or checks it.
     */
    private String noteText;
    /**
     * checkDate, noteAddDate and noteModDate are plain strings with no pattern, so their format is
     * whatever the sender used, unlike the two Date fields above.
     */
    private String checkDate;
    private String noteAddDate;
    private String noteModDate;
    private String noteUserType;
    /**
     * Primitive int, so an unset type reads as 0.
     */
    private int noteType;
    private String planPos;
    private String planTypeCd;
    private String measureCd;
    private String stockNr;
    private String origDocumentNr;
    private String subStockNr;
    /**
     * beginQty through controlHeight hold numbers as strings. Nothing here parses them, so "12,5"
     * and "12.5" both pass through unchanged.
     */
    private String beginQty;
    private String stockQty;
    private String controlQty;
    /**
     * The property is spelled controlLenght in the field, getter, setter and toString. Renaming
     * only some of these splits it into two properties for any bean-based mapper.
     */
    private String controlLenght;
    private String controlWidth;
    private String controlHeight;
    private String activityCd;
    private String bookingDate;
    /**
     * typSzac, rokSzac, nrRapt, nrZlc, nrZes and artNr are stored and returned unchanged, and stay
     * null until set.
     */
    private String typSzac;
    private String rokSzac;
    private String nrRapt;
    private String nrZlc;
    private String nrZes;
    private String artNr;
    private String forestRangeCd;
    /**
     * These date-like values and realizationStatus are strings, so sorting or comparing them as
     * dates is left to callers.
     */
    private String dateOfTimberCollection;
    private String recommendationDate;
    private String realizationDate;
    private String realizationStatus;
    private String realizationNote;
    private String noteOwnerName;
    private String noteResponderName;
    /**
     * silpNr, silpStatus, silpContent, docNr and forestSketchId have accessors but do not appear
     * in toString.
     */
    private String silpNr;
    private String silpStatus;
    private String silpContent;
    private String docNr;
    private String forestSketchId;


    public String getRealizationNote() {
        return realizationNote;
    }

    public void setRealizationNote(String realizationNote) {
        this.realizationNote = realizationNote;
    }

    public long getNoteOwner() {
        return noteOwner;
    }

    public void setNoteOwner(long noteOwner) {
        // Accepts any long, including 0 and negatives; no range is checked.
        this.noteOwner = noteOwner;
    }

    public String getAddressForest() {
        return addressForest;
    }

    public void setAddressForest(String addressForest) {
        this.addressForest = addressForest;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public String getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(String checkDate) {
        this.checkDate = checkDate;
    }

    public String getNoteAddDate() {
        return noteAddDate;
    }

    public void setNoteAddDate(String noteAddDate) {
        this.noteAddDate = noteAddDate;
    }

    public String getNoteModDate() {
        return noteModDate;
    }

    public void setNoteModDate(String noteModDate) {
        this.noteModDate = noteModDate;
    }

    public String getNoteUserType() {
        return noteUserType;
    }

    public void setNoteUserType(String noteUserType) {
        this.noteUserType = noteUserType;
    }

    public int getNoteType() {
        return noteType;
    }

    public void setNoteType(int noteType) {
        // Any int is accepted; this class gives no meaning to particular values.
        this.noteType = noteType;
    }

    public String getPlanPos() {
        return planPos;
    }

    public void setPlanPos(String planPos) {
        this.planPos = planPos;
    }

    public String getPlanTypeCd() {
        return planTypeCd;
    }

    public void setPlanTypeCd(String planTypeCd) {
        this.planTypeCd = planTypeCd;
    }

    public String getMeasureCd() {
        return measureCd;
    }

    public void setMeasureCd(String measureCd) {
        this.measureCd = measureCd;
    }

    public String getStockNr() {
        return stockNr;
    }

    public void setStockNr(String stockNr) {
        this.stockNr = stockNr;
    }

    public String getOrigDocumentNr() {
        return origDocumentNr;
    }

    public void setOrigDocumentNr(String origDocumentNr) {
        this.origDocumentNr = origDocumentNr;
    }

    public String getSubStockNr() {
        return subStockNr;
    }

    public void setSubStockNr(String subStockNr) {
        this.subStockNr = subStockNr;
    }

    public String getBeginQty() {
        return beginQty;
    }

    public void setBeginQty(String beginQty) {
        this.beginQty = beginQty;
    }

    public String getStockQty() {
        return stockQty;
    }

    public void setStockQty(String stockQty) {
        this.stockQty = stockQty;
    }

    public String getControlQty() {
        return controlQty;
    }

    public void setControlQty(String controlQty) {
        this.controlQty = controlQty;
    }

    public String getControlLenght() {
        return controlLenght;
    }

    public void setControlLenght(String controlLenght) {
        this.controlLenght = controlLenght;
    }

    public String getControlWidth() {
        return controlWidth;
    }

    public void setControlWidth(String controlWidth) {
        this.controlWidth = controlWidth;
    }

    public String getControlHeight() {
        return controlHeight;
    }

    public void setControlHeight(String controlHeight) {
        this.controlHeight = controlHeight;
    }

    public String getActivityCd() {
        return activityCd;
    }

    public void setActivityCd(String activityCd) {
        this.activityCd = activityCd;
    }

    public String getBookingDate() {
        return bookingDate;
    }

    public void setBookingDate(String bookingDate) {
        this.bookingDate = bookingDate;
    }

    public String getTypSzac() {
        return typSzac;
    }

    public void setTypSzac(String typSzac) {
        this.typSzac = typSzac;
    }

    public String getRokSzac() {
        return rokSzac;
    }

    public void setRokSzac(String rokSzac) {
        this.rokSzac = rokSzac;
    }

    public String getNrRapt() {
        return nrRapt;
    }

    public void setNrRapt(String nrRapt) {
        this.nrRapt = nrRapt;
    }

    public String getNrZlc() {
        return nrZlc;
    }

    public void setNrZlc(String nrZlc) {
        this.nrZlc = nrZlc;
    }

    public String getNrZes() {
        return nrZes;
    }

    public void setNrZes(String nrZes) {
        this.nrZes = nrZes;
    }

    public Date getNoteSynchroDate() {
        return noteSynchroDate;
    }

    public void setNoteSynchroDate(Date noteSynchroDate) {
        // The Date reference is kept, not copied, so later changes to that object show through
        // this model.
        this.noteSynchroDate = noteSynchroDate;
    }

    public Date getNoteSaveDate() {
        return noteSaveDate;
    }

    public void setNoteSaveDate(Date noteSaveDate) {
        // Same reference rule as setNoteSynchroDate.
        this.noteSaveDate = noteSaveDate;
    }

    public String getForestRangeCd() {
        return forestRangeCd;
    }

    public void setForestRangeCd(String forestRangeCd) {
        this.forestRangeCd = forestRangeCd;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public String getRecommendationDate() {
        return recommendationDate;
    }

    public void setRecommendationDate(String recommendationDate) {
        this.recommendationDate = recommendationDate;
    }

    public String getRealizationDate() {
        return realizationDate;
    }

    public void setRealizationDate(String realizationDate) {
        this.realizationDate = realizationDate;
    }

    public String getArtNr() {
        return artNr;
    }

    public void setArtNr(String artNr) {
        this.artNr = artNr;
    }

    public String getRealizationStatus() {
        return realizationStatus;
    }

    public void setRealizationStatus(String realizationStatus) {
        this.realizationStatus = realizationStatus;
    }

    public String getNoteOwnerName() {
        return noteOwnerName;
    }

    public void setNoteOwnerName(String noteOwnerName) {
        this.noteOwnerName = noteOwnerName;
    }

    public String getNoteResponderName() {
        return noteResponderName;
    }

    public void setNoteResponderName(String noteResponderName) {
        this.noteResponderName = noteResponderName;
    }

    public String getSilpStatus() {
        return silpStatus;
    }

    public void setSilpStatus(String silpStatus) {
        this.silpStatus = silpStatus;
    }

    public String getSilpContent() {
        return silpContent;
    }

    public void setSilpContent(String silpContent) {
        this.silpContent = silpContent;
    }

    public String getSilpNr() {
        return silpNr;
    }

    public void setSilpNr(String silpNr) {
        this.silpNr = silpNr;
    }

    public String getDocNr() {
        return docNr;
    }

    public void setDocNr(String docNr) {
        this.docNr = docNr;
    }

    public String getDateOfTimberCollection() {
        return dateOfTimberCollection;
    }

    public void setDateOfTimberCollection(String dateOfTimberCollection) {
        this.dateOfTimberCollection = dateOfTimberCollection;
    }

    public String getForestSketchId() {
        return forestSketchId;
    }

    public void setForestSketchId(String forestSketchId) {
        this.forestSketchId = forestSketchId;
    }

    @Override
    public String toString() {
        // Lists fields from addressForest through noteResponderName and leaves out
        // dateOfTimberCollection and the silp, docNr and forestSketchId fields. The two Date
        // fields print through Date.toString, not the JSON pattern.
        return "EncryptedNoteModel{" +
                "addressForest='" + addressForest + '\'' +
                ", noteUuid='" + noteUuid + '\'' +
                ", noteOwner=" + noteOwner +
                ", noteSynchroDate=" + noteSynchroDate +
                ", noteSaveDate=" + noteSaveDate +
                ", noteText='" + noteText + '\'' +
                ", checkDate='" + checkDate + '\'' +
                ", noteAddDate='" + noteAddDate + '\'' +
                ", noteModDate='" + noteModDate + '\'' +
                ", noteUserType='" + noteUserType + '\'' +
                ", noteType=" + noteType +
                ", planPos='" + planPos + '\'' +
                ", planTypeCd='" + planTypeCd + '\'' +
                ", measureCd='" + measureCd + '\'' +
                ", stockNr='" + stockNr + '\'' +
                ", origDocumentNr='" + origDocumentNr + '\'' +
                ", subStockNr='" + subStockNr + '\'' +
                ", beginQty='" + beginQty + '\'' +
                ", stockQty='" + stockQty + '\'' +
                ", controlQty='" + controlQty + '\'' +
                ", controlLenght='" + controlLenght + '\'' +
                ", controlWidth='" + controlWidth + '\'' +
                ", controlHeight='" + controlHeight + '\'' +
                ", activityCd='" + activityCd + '\'' +
                ", bookingDate='" + bookingDate + '\'' +
                ", typSzac='" + typSzac + '\'' +
                ", rokSzac='" + rokSzac + '\'' +
                ", nrRapt='" + nrRapt + '\'' +
                ", nrZlc='" + nrZlc + '\'' +
                ", nrZes='" + nrZes + '\'' +
                ", artNr='" + artNr + '\'' +
                ", forestRangeCd='" + forestRangeCd + '\'' +
                ", recommendationDate='" + recommendationDate + '\'' +
                ", realizationDate='" + realizationDate + '\'' +
                ", realizationStatus='" + realizationStatus + '\'' +
                ", realizationNote='" + realizationNote + '\'' +
                ", noteOwnerName='" + noteOwnerName + '\'' +
                ", noteResponderName='" + noteResponderName + '\'' +
                '}';
    }
}
