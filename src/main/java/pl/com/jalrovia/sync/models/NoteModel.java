/*
 * Holds one note's data as a mutable bean: ids and owner, text, several dates, stock and control
 * measurements, plan and activity codes, recommendation and realization details, and the noteSilp
 * fields. Callers fill it either with the no-argument constructor and setters or with the
 * all-fields constructor. When Jackson serializes it, the three formatted-date getters are
 * skipped. getNoteSilpSendStatus reduces the three noteSilp fields to one SilpSendStatus, whose
 * constants carry Android string resource ids for display. No method here validates or copies what
 * it stores, and equals and hashCode work on field content.
 */
package pl.com.jalrovia.sync.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import pl.com.jalrovia.R;

// Class that has all the information for the note

public class NoteModel {

    /**
     * Pattern shared by getCheckDateText, getRecommendationDateText and getRealizationDateText:
     * four-digit year, two-digit month and two-digit day joined by hyphens, with no time part. Two
     * dates on the same calendar day in the default time zone therefore give the same text.
     */
    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
    private static final String SIMPLE_DATE_FORMAT_WITH_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * Local numeric id that toString prints; it plays no part in equality, so two copies of one
     * note with different ids still compare equal.
     */
    private int noteID;
    private String addressForest;
    private String noteText;
    /**
     * Date fields hold java.util.Date instants with millisecond precision, and equals compares
     * them exactly, so a time-of-day difference makes two notes unequal even when their date text
     * matches.
     */
    private Date checkDate;

    private Date noteAddDate;
    private Date noteModDate;
    private String noteUserType;
    private int noteType;

    private String planPos;

    private String planTypeCd;

    private String measureCd;
    private String stockNr;
    private String origDocumentNr;
    private String subStockNr;
    /**
     * The six float quantities are compared with Float.compare in equals: NaN matches NaN, but
     * 0.0f and -0.0f differ, which keeps equals in step with the boxed Float hash values.
     */
    private float beginQty;
    private float stockQty;
    private float controlQty;
    private float controlLenght;
    private float controlWidth;
    private float controlHeight;
    private String activityCd;
    /**
     * Unlike the other dates, bookingDate is kept as a String, so it is compared character by
     * character and is never run through SIMPLE_DATE_FORMAT.
     */
    private String bookingDate;
    private String typSzac;
    private String rokSzac;
    private int nrRapt;
    private long nrZlc;
    private long nrZes;
    private String artNr;
    private Date noteSynchroDate;
    private Date noteSaveDate;
    private String forestRangeCd;
    private String noteUuid;
    private Date recommendationDate;
    private Date realizationDate;
    private String realizationStatus;
    private String recommendationNote;
    /**
     * Nullable Boolean flag where null and false both mean the note is not queued; only true, with
     * no complete number and document pair present, yields TO_SEND.
     */
    private Boolean noteSilpStatus;
    private String noteSilpContent;
    /**
     * Together with a non-empty noteDocNr, a non-null number marks the note as SENT, which takes
     * priority over noteSilpStatus.
     */
    private Integer noteSilpNr;
    private String noteDocNr;
    /**
     * Boxed so that null can mean no sketch is linked; equals treats two nulls as matching.
     */
    private Long forestSketchId;
    /**
     * Primitive long, so it reads 0 until set rather than null, and equals compares it by value.
     */
    private long noteOwner;

    private String noteOwnerName;
    private String noteResponderName;

    private Date dateOfTimberCollection;





    /**
     * Leaves every reference field null and every number 0 or 0.0f, which lets Jackson create an
     * empty instance and fill it through setters; getNoteText still returns an empty string for
     * the null text.
     */
    public NoteModel(){

    }

    //Note constructor
    public NoteModel(
                     int noteID,
                     String addressForest,
                     String noteText,
                     Date checkDate,
                     Date noteAddDate,
                     Date noteModDate,
                     int noteType,
                     String noteUserType,
                     String planPos,
                     String planTypeCd,
                     String measureCd,
                     String stockNr,
                     String origDocumentNr,
                     String subStockNr,
                     float beginQty,
                     float stockQty,
                     float controlQty,
                     float controlLenght,
                     float controlWidth,
                     float controlHeight,
                     String activityCd,
                     String bookingDate,
                     String typSzac,
                     String rokSzac,
                     int nrRapt,
                     long nrZlc,
                     long nrZes,
                     String artNr,
                     Date noteSaveDate,
                     Date noteSynchroDate,
                     String noteUuid,
                     Date recommendationDate,
                     Date realizationDate,
                     String realizationStatus,
                     String recommendationNote,
                     Boolean noteSilpStatus,
                     String noteSilpContent,
                     Integer noteSilpNr,
                     String noteDocNr,
                     Long forestSketchId,
                     long noteOwner,
                     String noteOwnerName,
                     String noteResponderName,
                     Date dateOfTimberCollection) {


        // Stores each argument as given, with no checks and no copies, so Date objects stay shared
        // with the caller and mutating one later changes this note. Positional callers must follow
        // the parameter order, which differs from the field order in two places: noteType comes
        // before noteUserType, and noteSaveDate comes before noteSynchroDate.
        this.noteID = noteID;
        this.addressForest = addressForest;
        this.noteText = noteText;
        this.checkDate = checkDate;
        this.noteAddDate = noteAddDate;
        this.noteModDate = noteModDate;
        this.noteUserType = noteUserType;
        this.noteType = noteType;
        this.planPos = planPos;
        this.planTypeCd = planTypeCd;
        this.measureCd = measureCd;
        this.stockNr = stockNr;
        this.origDocumentNr = origDocumentNr;
        this.subStockNr = subStockNr;
        this.beginQty = beginQty;
        this.stockQty = stockQty;
        this.controlQty = controlQty;
        this.controlLenght = controlLenght;
        this.controlWidth = controlWidth;
        this.controlHeight = controlHeight;
        this.activityCd = activityCd;
        this.bookingDate = bookingDate;
        this.typSzac = typSzac;
        this.rokSzac = rokSzac;
        this.nrRapt = nrRapt;
        this.nrZlc = nrZlc;
        this.nrZes = nrZes;
        this.artNr = artNr;
        this.noteSynchroDate = noteSynchroDate;
        this.noteSaveDate = noteSaveDate;
        this.noteUuid = noteUuid;
        this.recommendationDate = recommendationDate;
        this.realizationDate = realizationDate;
        this.realizationStatus = realizationStatus;
        this.recommendationNote = recommendationNote;
        this.noteSilpStatus = noteSilpStatus;
        this.noteSilpContent = noteSilpContent;
        this.noteSilpNr = noteSilpNr;
        this.noteDocNr = noteDocNr;
        this.forestSketchId = forestSketchId;
        this.noteOwner = noteOwner;
        this.noteOwnerName = noteOwnerName;
        this.noteResponderName = noteResponderName;
        this.dateOfTimberCollection = dateOfTimberCollection;

    }


    public int getNoteID() {
        return noteID;
    }

    public void setNoteID(int noteID) {
        this.noteID = noteID;
    }

    public String getArtNr() {
        return artNr;
    }

    public void setArtNr(String artNr) {
        this.artNr = artNr;
    }


    /**
     * getRecommendationNote and getRecommendation read the same field, and both setters write it,
     * so either pair can be used without the values drifting apart.
     */
    public String getRecommendationNote() {
        return recommendationNote;
    }

    public void setRecommendationNote(String recommendationNote) {
        this.recommendationNote = recommendationNote;
    }

    /**
     * Returns the raw flag, which may be null; callers that need the state combined with the
     * number and document fields should use getNoteSilpSendStatus.
     */
    public Boolean getNoteSilpStatus() {
        return noteSilpStatus;
    }

    /**
     * Reads the three noteSilp fields of the given note directly and delegates to the overload
     * below; a null model throws NullPointerException on the first field read.
     */
    public static SilpSendStatus getNoteSilpSendStatus(NoteModel model) {
        return getNoteSilpSendStatus(model.noteSilpNr, model.noteDocNr, model.noteSilpStatus);
    }

    /**
     * Picks exactly one status in a fixed priority: SENT first, then TO_SEND, then NOT_TO_SEND.
     * For example, number 12 with document "D" gives SENT even when the flag is false or null.
     * Number 12 with an empty document and the flag true gives TO_SEND. A null number with a null
     * flag gives NOT_TO_SEND.
     */
    public static SilpSendStatus getNoteSilpSendStatus(Integer noteSilpNr, String noteDocNr, Boolean noteSilpStatus) {
        // The document number must be non-null and non-empty; a non-empty blank string such as a
        // single space still counts, since only isEmpty is checked.
        if(noteSilpNr != null && noteDocNr != null && !noteDocNr.isEmpty()) {
            return SilpSendStatus.SENT;
        }

        // Checking for null first avoids the NullPointerException that unboxing a null Boolean
        // would throw.
        if(noteSilpStatus != null && noteSilpStatus) {
            return SilpSendStatus.TO_SEND;
        }

        // Reached when the note has no complete number and document pair and the flag is null or
        // false.
        return SilpSendStatus.NOT_TO_SEND;
    }


    public void setNoteSilpStatus(Boolean noteSilpStatus) {
        this.noteSilpStatus = noteSilpStatus;
    }

    public String getNoteSilpContent() {
        return noteSilpContent;
    }

    public void setNoteSilpContent(String noteSilpContent) {
        this.noteSilpContent = noteSilpContent;
    }

    public Integer getNoteSilpNr() {
        return noteSilpNr;
    }

    public void setNoteSilpNr(Integer noteSilpNr) {
        this.noteSilpNr = noteSilpNr;
    }

    public String getNoteDocNr() {
        return noteDocNr;
    }

    public void setNoteDocNr(String noteDocNr) {
        this.noteDocNr = noteDocNr;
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

    public long getNoteOwner() {
        return noteOwner;
    }

    public void setNoteOwner(long noteOwner) {
        this.noteOwner = noteOwner;
    }

    public String getAddressForest() {
        return addressForest;
    }

    public void setAddressForest(String addressForest) {
        this.addressForest = addressForest;
    }

    /**
     * Never returns null: a missing text comes back as an empty string, while the field itself,
     * equals, hashCode and toString still see the null.
     */
    public String getNoteText() {

        return this.noteText == null ? "" : this.noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public Date getCheckDate() {
        return checkDate;
    }

    @JsonIgnore
    public String getCheckDateText() {
        // A new SimpleDateFormat is built on each call because instances of that class keep
        // mutable state and are not thread-safe. A null date gives an empty string instead of
        // throwing.
        return this.checkDate != null ? new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(this.checkDate) : "";
    }

    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    public Date getNoteAddDate() {
        return noteAddDate;
    }

    public void setNoteAddDate(Date noteAddDate) {
        this.noteAddDate = noteAddDate;
    }

    public Date getNoteModDate() {
        return noteModDate;
    }

    public void setNoteModDate(Date noteModDate) {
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

    public float getBeginQty() {
        return beginQty;
    }

    public void setBeginQty(float beginQty) {
        this.beginQty = beginQty;
    }

    public float getStockQty() {
        return stockQty;
    }

    public void setStockQty(float stockQty) {
        this.stockQty = stockQty;
    }

    public float getControlQty() {
        return controlQty;
    }

    public void setControlQty(float controlQty) {
        this.controlQty = controlQty;
    }

    public float getControlLenght() {
        return controlLenght;
    }

    public void setControlLenght(float controlLenght) {
        this.controlLenght = controlLenght;
    }

    public float getControlWidth() {
        return controlWidth;
    }

    public void setControlWidth(float controlWidth) {
        this.controlWidth = controlWidth;
    }

    public float getControlHeight() {
        return controlHeight;
    }

    public void setControlHeight(float controlHeight) {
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

    public int getNrRapt() {
        return nrRapt;
    }

    public void setNrRapt(int nrRapt) {
        this.nrRapt = nrRapt;
    }

    public long getNrZlc() {
        return nrZlc;
    }

    public void setNrZlc(long nrZlc) {
        this.nrZlc = nrZlc;
    }

    public long getNrZes() {
        return nrZes;
    }

    public void setNrZes(long nrZes) {
        this.nrZes = nrZes;
    }

    public Date getNoteSynchroDate() {
        return noteSynchroDate;
    }

    public void setNoteSynchroDate(Date noteSynchroDate) {
        this.noteSynchroDate = noteSynchroDate;
    }

    public Date getNoteSaveDate() {
        return noteSaveDate;
    }

    public void setNoteSaveDate(Date noteSaveDate) {
        this.noteSaveDate = noteSaveDate;
    }

    public Long getForestSketchId() {
        return forestSketchId;
    }

    public void setForestSketchId(Long forestSketchId) {
        this.forestSketchId = forestSketchId;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public Date getRecommendationDate() {
        return recommendationDate;
    }

    /**
     * Like getCheckDateText, this is hidden from Jackson and returns an empty string for a null
     * date.
     */
    @JsonIgnore
    public String getRecommendationDateText() {
        return recommendationDate != null ? new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(this.recommendationDate) : "";
    }

    public void setRecommendationDate(Date recommendationDate) {
        this.recommendationDate = recommendationDate;
    }

    public Date getRealizationDate() {
        return realizationDate;
    }

    /**
     * Uses the same pattern and null handling as the other two date-text getters, and is also
     * hidden from Jackson.
     */
    @JsonIgnore
    public String getRealizationDateText() {
        return realizationDate != null ? new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(this.realizationDate) : "";
    }

    public void setRealizationDate(Date realizationDate) {
        this.realizationDate = realizationDate;
    }

    /**
     * Alias of getRecommendationNote under a different property name, so default Jackson
     * serialization writes the same value under both names.
     */
    public String getRecommendation() {
        return recommendationNote;
    }

    /**
     * Writes recommendationNote, so whichever of the two setters runs last wins, for example
     * during deserialization when both property names appear.
     */
    public void setRecommendation(String recommendationNote) {
        this.recommendationNote = recommendationNote;
    }

    public String getRealizationStatus() {
        return realizationStatus;
    }

    public void setRealizationStatus(String realizationStatus) {
        this.realizationStatus = realizationStatus;
    }

    public Date getDateOfTimberCollection() {
        return dateOfTimberCollection;
    }

    public void setDateOfTimberCollection(Date dateOfTimberCollection) {
        this.dateOfTimberCollection = dateOfTimberCollection;
    }

    /**
     * Value equality over the note's content: primitives with ==, floats with Float.compare, and
     * each reference field with a null-safe equals where two nulls match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of any subclass never equals a
        // plain NoteModel, which keeps the relation symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        NoteModel noteModel = (NoteModel) o;
        // The order of the && chain only affects speed. The cheap primitive comparisons run first
        // and stop at the first difference; for example, notes whose noteType is 1 and 2 are
        // rejected before any string is compared.
        return noteType == noteModel.noteType && Float.compare(noteModel.beginQty, beginQty) == 0 && Float.compare(noteModel.stockQty, stockQty) == 0 && Float.compare(noteModel.controlQty, controlQty) == 0 && Float.compare(noteModel.controlLenght, controlLenght) == 0 && Float.compare(noteModel.controlWidth, controlWidth) == 0 && Float.compare(noteModel.controlHeight, controlHeight) == 0 && nrRapt == noteModel.nrRapt && nrZlc == noteModel.nrZlc && nrZes == noteModel.nrZes && noteOwner == noteModel.noteOwner && (addressForest != null ? addressForest.equals(noteModel.addressForest) : noteModel.addressForest == null) && (noteText != null ? noteText.equals(noteModel.noteText) : noteModel.noteText == null) && (checkDate != null ? checkDate.equals(noteModel.checkDate) : noteModel.checkDate == null) && (dateOfTimberCollection != null ? dateOfTimberCollection.equals(noteModel.dateOfTimberCollection) : noteModel.dateOfTimberCollection == null) && (noteAddDate != null ? noteAddDate.equals(noteModel.noteAddDate) : noteModel.noteAddDate == null) && (noteModDate != null ? noteModDate.equals(noteModel.noteModDate) : noteModel.noteModDate == null) && (noteUserType != null ? noteUserType.equals(noteModel.noteUserType) : noteModel.noteUserType == null) && (planPos != null ? planPos.equals(noteModel.planPos) : noteModel.planPos == null) && (planTypeCd != null ? planTypeCd.equals(noteModel.planTypeCd) : noteModel.planTypeCd == null) && (measureCd != null ? measureCd.equals(noteModel.measureCd) : noteModel.measureCd == null) && (stockNr != null ? stockNr.equals(noteModel.stockNr) : noteModel.stockNr == null) && (origDocumentNr != null ? origDocumentNr.equals(noteModel.origDocumentNr) : noteModel.origDocumentNr == null) && (subStockNr != null ? subStockNr.equals(noteModel.subStockNr) : noteModel.subStockNr == null) && (activityCd != null ? activityCd.equals(noteModel.activityCd) : noteModel.activityCd == null) && (bookingDate != null ? bookingDate.equals(noteModel.bookingDate) : noteModel.bookingDate == null) && (typSzac != null ? typSzac.equals(noteModel.typSzac) : noteModel.typSzac == null) && (rokSzac != null ? rokSzac.equals(noteModel.rokSzac) : noteModel.rokSzac == null) && (artNr != null ? artNr.equals(noteModel.artNr) : noteModel.artNr == null) && (noteSaveDate != null ? noteSaveDate.equals(noteModel.noteSaveDate) : noteModel.noteSaveDate == null) && (noteSynchroDate != null ? noteSynchroDate.equals(noteModel.noteSynchroDate) : noteModel.noteSynchroDate == null) && (forestRangeCd != null ? forestRangeCd.equals(noteModel.forestRangeCd) : noteModel.forestRangeCd == null) && (noteUuid != null ? noteUuid.equals(noteModel.noteUuid) : noteModel.noteUuid == null) && (recommendationDate != null ? recommendationDate.equals(noteModel.recommendationDate) : noteModel.recommendationDate == null) && (realizationDate != null ? realizationDate.equals(noteModel.realizationDate) : noteModel.realizationDate == null) && (realizationStatus != null ? realizationStatus.equals(noteModel.realizationStatus) : noteModel.realizationStatus == null) && (recommendationNote != null ? recommendationNote.equals(noteModel.recommendationNote) : noteModel.recommendationNote == null) && (noteOwnerName != null ? noteOwnerName.equals(noteModel.noteOwnerName) : noteModel.noteOwnerName == null) && (forestSketchId != null ? forestSketchId.equals(noteModel.forestSketchId) : noteModel.forestSketchId == null) && (noteSilpStatus != null ? noteSilpStatus.equals(noteModel.noteSilpStatus) : noteModel.noteSilpStatus == null) && (noteSilpContent != null ? noteSilpContent.equals(noteModel.noteSilpContent) : noteModel.noteSilpContent == null) && (noteSilpNr != null ? noteSilpNr.equals(noteModel.noteSilpNr) : noteModel.noteSilpNr == null) && (noteDocNr != null ? noteDocNr.equals(noteModel.noteDocNr) : noteModel.noteDocNr == null) && (noteResponderName != null ? noteResponderName.equals(noteModel.noteResponderName) : noteModel.noteResponderName == null);
    }

    /**
     * Objects.hash boxes each primitive, so the floats hash through Float.hashCode, which gives
     * equal hashes for values that Float.compare treats as equal, such as two NaNs.
     */
    @Override
    public int hashCode() {
        // Built from the fields equals compares (not the local note id), in a fixed order; adding
        // or removing a field here changes every hash value.
        return Objects.hash(addressForest, noteText, checkDate, noteAddDate, noteModDate, noteUserType, noteType, planPos, planTypeCd, measureCd, stockNr, origDocumentNr, subStockNr, beginQty, stockQty, controlQty, controlLenght, controlWidth, controlHeight, activityCd, bookingDate, typSzac, rokSzac, nrRapt, nrZlc, nrZes, artNr, noteSaveDate, noteSynchroDate, dateOfTimberCollection, forestRangeCd, noteUuid, recommendationDate, realizationDate, realizationStatus, recommendationNote, noteSilpStatus, noteSilpContent, noteSilpNr, noteDocNr, forestSketchId, noteOwner, noteOwnerName, noteResponderName);
    }

    @Override
    public String toString() {
        // Debug text listing field values with strings in single quotes; a null prints as null,
        // and getNoteText's empty-string substitution does not apply here.
        return "NoteModel{" +
                "noteID=" + noteID +
                ", addressForest='" + addressForest + '\'' +
                ", noteText='" + noteText + '\'' +
                ", checkDate=" + checkDate +
                ", noteAddDate=" + noteAddDate +
                ", noteModDate=" + noteModDate +
                ", noteUserType='" + noteUserType + '\'' +
                ", noteType=" + noteType +
                ", planPos='" + planPos + '\'' +
                ", planTypeCd='" + planTypeCd + '\'' +
                ", measureCd='" + measureCd + '\'' +
                ", stockNr='" + stockNr + '\'' +
                ", origDocumentNr='" + origDocumentNr + '\'' +
                ", subStockNr='" + subStockNr + '\'' +
                ", beginQty=" + beginQty +
                ", stockQty=" + stockQty +
                ", controlQty=" + controlQty +
                ", controlLenght=" + controlLenght +
                ", controlWidth=" + controlWidth +
                ", controlHeight=" + controlHeight +
                ", activityCd='" + activityCd + '\'' +
                ", bookingDate='" + bookingDate + '\'' +
                ", typSzac='" + typSzac + '\'' +
                ", rokSzac='" + rokSzac + '\'' +
                ", nrRapt=" + nrRapt +
                ", nrZlc=" + nrZlc +
                ", nrZes=" + nrZes +
                ", artNr='" + artNr + '\'' +
                ", noteSaveDate=" + noteSaveDate +
                ", noteSynchroDate=" + noteSynchroDate +
                ", forestRangeCd='" + forestRangeCd + '\'' +
                ", noteUuid='" + noteUuid + '\'' +
                ", recommendationDate=" + recommendationDate +
                ", realizationDate=" + realizationDate +
                ", realizationStatus='" + realizationStatus + '\'' +
                ", recommendationNote='" + recommendationNote + '\'' +
                ", noteOwner=" + noteOwner +
                ", noteOwnerName='" + noteOwnerName + '\'' +
                ", noteResponderName='" + noteResponderName + '\'' +
                '}';
    }

    /**
     * Three-way result of getNoteSilpSendStatus; each constant carries a string resource id for
     * its label.
     */
    public enum SilpSendStatus {
        NOT_TO_SEND(R.string.no),
        TO_SEND(R.string.tvFilterPlanToSendToSilp),
        SENT(R.string.tvFilterPlanSent);

        /**
         * Boxed Integer holding an R.string id rather than text; callers resolve it through
         * Android resources to get the label.
         */
        public final Integer stringResource;

        /**
         * Enum constructors are implicitly private, so these three constants are the only
         * instances.
         */
        SilpSendStatus(Integer title){
            this.stringResource = title;
        }

    };
}
