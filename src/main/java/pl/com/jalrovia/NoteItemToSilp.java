/*
 * Immutable parcelable carrier for one note's id, planPoz, control date, SILP content and document
 * number. The parcel constructor and writeToParcel use the same field order, which must stay in
 * step.
 */
package pl.com.jalrovia;

import android.os.Parcel;
import android.os.Parcelable;

public class NoteItemToSilp implements Parcelable {
    public final int noteId;
    public final String controlDate;
    public final Integer planPoz;
    public final String silpContent;
    public final String docNr;

    /**
     * Takes planPoz before controlDate, unlike the parcel order.
     */
    public NoteItemToSilp(int noteId, Integer planPoz, String controlDate, String silpContent, String doc) {
        this.noteId = noteId;
        this.planPoz = planPoz;
        this.controlDate = controlDate;
        this.silpContent = silpContent;
        this.docNr = doc;
    }

    protected NoteItemToSilp(Parcel in) {
        noteId = in.readInt();
        planPoz = in.readInt();
        controlDate = in.readString();
        silpContent = in.readString();
        docNr = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(noteId);
        // planPoz is unboxed to write it as an int, so it must be non-null when parcelled. Reading
        // boxes the int back into an Integer, so a parcelled copy never has a null planPoz.
        dest.writeInt(planPoz);
        dest.writeString(controlDate);
        dest.writeString(silpContent);
        dest.writeString(docNr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NoteItemToSilp> CREATOR = new Creator<NoteItemToSilp>() {
        @Override
        public NoteItemToSilp createFromParcel(Parcel in) {
            return new NoteItemToSilp(in);
        }

        @Override
        public NoteItemToSilp[] newArray(int size) {
            return new NoteItemToSilp[size];
        }
    };
}
