/*
 * Holds one note's display data and carries it between Android components as a Parcelable. That
 * data is its ids, text, date strings, status, type, count and send status. writeToParcel and the
 * Parcel constructor must list the fields in the same order and types, since a parcel has no field
 * names; CREATOR connects them for the framework. realizationDate is not set by the main
 * constructor and stays null until setRealizationDateText or unparcelling fills it.
 */
package pl.com.jalrovia;

import android.os.Parcel;
import android.os.Parcelable;

import pl.com.jalrovia.sync.models.NoteModel;

public class NoteItem implements Parcelable {
    int noteID;
    String noteAddress;
    String text;
    String date;
    String controlDate;
    String saveDate;
    String syncDate;
    String status;
    int type;
    int count;
    String realizationDate;
    NoteModel.SilpSendStatus silpStatus;

    /**
     * Argument order differs from the parcel order: status comes before type and count, and
     * realizationDate is not taken here.
     */
    public NoteItem(int noteID, String noteAddress, String text, String date, String controlDate, String status, int type, int count, String saveDate, String syncDate, NoteModel.SilpSendStatus silpStatus) {
        this.noteID = noteID;
        this.noteAddress = noteAddress;
        this.text = text;
        this.date = date;
        this.controlDate = controlDate;
        this.status = status;
        this.type = type;
        this.count = count;
        this.saveDate = saveDate;
        this.syncDate = syncDate;
        this.silpStatus = silpStatus;
    }

    public NoteItem(Parcel parcel) {
        this.noteID = parcel.readInt();
        this.noteAddress = parcel.readString();
        this.text = parcel.readString();
        this.date = parcel.readString();
        this.controlDate = parcel.readString();
        this.status = parcel.readString();
        this.type = parcel.readInt();
        this.count = parcel.readInt();
        this.saveDate = parcel.readString();
        this.syncDate = parcel.readString();
        this.realizationDate = parcel.readString();
        // The enum is read back by name, pairing with the toString written in writeToParcel. The
        // round trip needs toString to return the constant's name; an unknown name throws
        // IllegalArgumentException.
        this.silpStatus = NoteModel.SilpSendStatus.valueOf(parcel.readString());
    }

    public static final Creator<NoteItem> CREATOR = new Creator<NoteItem>() {
        @Override
        public NoteItem createFromParcel(Parcel parcel) {
            return new NoteItem(parcel);
        }

        @Override
        public NoteItem[] newArray(int i) {
            return new NoteItem[i];
        }
    };

    public int getNoteID() {
        return noteID;
    }

    public String getNoteAddress() {
        return noteAddress;
    }

    public String getNoteText() {
        return text;
    }

    public String getNoteDate() {
        return date;
    }

    public String getNoteStatus() {
        return status;
    }

    public int getNoteType() {
        return type;
    }

    public int getNotesCount() {
        return count;
    }

    public String getControlDate() {
        return controlDate;
    }

    public NoteModel.SilpSendStatus getSilpStatus() {
        return this.silpStatus;
    }

    public String getSaveDate() {
        return saveDate;
    }

    public String getSyncDate() {
        return syncDate;
    }

    public String getRealizationDateText() {
        return realizationDate;
    }

    public void setRealizationDateText(String realizationDataText) {
        this.realizationDate = realizationDataText;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public int describeContents() {
        // 0, as no file descriptors are among the parcelled fields.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.noteID);
        parcel.writeString(this.noteAddress);
        parcel.writeString(this.text);
        parcel.writeString(this.date);
        parcel.writeString(this.controlDate);
        parcel.writeString(this.status);
        parcel.writeInt(this.type);
        parcel.writeInt(this.count);
        parcel.writeString(this.saveDate);
        parcel.writeString(this.syncDate);
        parcel.writeString(this.realizationDate);
        // silpStatus must be non-null here, since toString is called on it. String fields may be
        // null, which Parcel writes and reads back as null.
        parcel.writeString(this.silpStatus.toString());
    }
}
