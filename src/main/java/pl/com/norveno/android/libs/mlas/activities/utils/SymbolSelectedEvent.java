/*
 * Carries a chosen point symbol, either a named mark (SIMPLE) or a font glyph (FONT), so it can be
 * passed through a Parcel. writeToParcel writes font, glyph id, type name and mark name in that
 * order, and the Parcel constructor reads them back in the same order.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import pl.com.norveno.android.sld.PointSymbolizer;

public class SymbolSelectedEvent implements Parcelable {

    public enum SymbolType{
        SIMPLE,
        FONT
    }

    /**
     * The read order must match writeToParcel. Enums are restored by name with valueOf, so
     * renaming a constant breaks parcels that were already written.
     */
    protected SymbolSelectedEvent(Parcel in) {
        font = in.readString();
        fontGlyphId = in.readInt();
        type = SymbolType.valueOf(in.readString());

        // FONT events write a null mark name, and valueOf would throw on null, so the mark stays
        // null.
        String markName = in.readString();
        if (markName != null){
            mark = PointSymbolizer.Marks.valueOf(markName);
        }
    }

    public static final Creator<SymbolSelectedEvent> CREATOR = new Creator<SymbolSelectedEvent>() {
        @Override
        public SymbolSelectedEvent createFromParcel(Parcel in) {
            return new SymbolSelectedEvent(in);
        }

        @Override
        public SymbolSelectedEvent[] newArray(int size) {
            return new SymbolSelectedEvent[size];
        }
    };

    @Override
    public void writeToParcel(@NonNull Parcel dest, int i) {
        dest.writeString(font);
        dest.writeInt(fontGlyphId);
        dest.writeString(type.toString());
        dest.writeString(mark == null ? null : mark.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private SymbolType type;
    private PointSymbolizer.Marks mark;
    private String font;
    private int fontGlyphId;

    /**
     * SIMPLE events leave the font null and the glyph id 0.
     */
    public SymbolSelectedEvent(PointSymbolizer.Marks symbol){
        type = SymbolType.SIMPLE;
        mark = symbol;
    }

    /**
     * FONT events leave the mark null, and writeToParcel writes it as null.
     */
    public SymbolSelectedEvent(String font, int glyphId){
        type = SymbolType.FONT;
        this.font = font;
        this.fontGlyphId = glyphId;
    }

    public SymbolType getType() {
        return type;
    }

    public PointSymbolizer.Marks getMark() {
        return mark;
    }

    public String getFont() {
        return font;
    }

    public int getFontGlyphId() {
        return fontGlyphId;
    }

}
