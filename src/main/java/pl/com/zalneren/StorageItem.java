/*
 * A Parcelable record of one item with fifteen fields of string, float and int values.
 * writeToParcel writes the fields in a fixed order, and the Parcel constructor reads them back in
 * that same order, so the two lists must change together. Only the notes count and the species
 * code have setters; the rest are fixed after construction, apart from direct access from the same
 * package.
 */
package pl.com.zalneren;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageItem implements Parcelable {
    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }
    /**
     * Android finds this creator through the static field named CREATOR. Each item is rebuilt by
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<StorageItem> CREATOR = new Parcelable.Creator<StorageItem>()
    {
        public StorageItem createFromParcel(Parcel in) {
            return new StorageItem(in);
        }
        public StorageItem[] newArray(int size) {
            return new StorageItem[size];
        }
    };
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adress_forest);
        dest.writeString(stock_nr);
        dest.writeString(orig_document_nr);
        dest.writeString(wood_dat);
        dest.writeString(sub_stock_nr);
        dest.writeFloat(stock_qty);
        dest.writeString(art_nr);
        dest.writeString(assort_cd);
        dest.writeFloat(tree_length);
        dest.writeInt(dm);
        dest.writeFloat(unit_conv_factor);
        dest.writeInt(stock_log_qty);
        dest.writeInt(number_of_notes);
        dest.writeInt(arodes_int_num);
        dest.writeString(species_cd);
    }

    /**
     * Drzewo zawiera informacje o tym, gdzie rosnie    LESNICTWO-X
     */
    String adress_forest;

    /**
     * Stock_nr identyfikuje drzewo, mozna je traktowac też jako ID
     */
    String stock_nr;

    /**
     * The fields have package access, so other classes in this package can read or change them
     * without the getters and setters.
     */
    String orig_document_nr;

    String wood_dat;
    String sub_stock_nr;

    /**
     * Masa drzewa
     */
    float stock_qty;

    String art_nr;

    String assort_cd;

    /**
     * Wysokosc drzewa
     */
    float tree_length;

    int dm;

    float unit_conv_factor;

    int stock_log_qty;

    int number_of_notes;

    int arodes_int_num;
    String species_cd;

    /**
     * Values are stored as given, with no checks; null strings are kept and survive parceling.
     */
    public StorageItem(String adress_forest, String stock_nr, String orig_document_nr, String wood_dat, String sub_stock_nr, float stock_qty, String art_nr, String assort_cd, float tree_length, int dm, float unit_conv_factor, int stock_log_qty, int number_of_notes, int arodes_int_num, String species_cd) {
        this.adress_forest = adress_forest;
        this.stock_nr = stock_nr;
        this.orig_document_nr = orig_document_nr;
        this.wood_dat = wood_dat;
        this.sub_stock_nr = sub_stock_nr;
        this.stock_qty = stock_qty;
        this.art_nr = art_nr;
        this.assort_cd = assort_cd;
        this.tree_length = tree_length;
        this.dm = dm;
        this.unit_conv_factor = unit_conv_factor;
        this.stock_log_qty = stock_log_qty;
        this.number_of_notes = number_of_notes;
        this.arodes_int_num = arodes_int_num;
        this.species_cd = species_cd;
    }

    /**
     * A read out of order would put bytes into the wrong fields without any error. For example,
     * swapping the two readFloat calls would exchange stock_qty and tree_length.
     */
    public StorageItem(Parcel in)
    {
        adress_forest = in.readString();
        stock_nr = in.readString();
        orig_document_nr = in.readString();
        wood_dat = in.readString();
        sub_stock_nr = in.readString();
        stock_qty = in.readFloat();
        art_nr = in.readString();
        assort_cd = in.readString();
        tree_length = in.readFloat();
        dm = in.readInt();
        unit_conv_factor = in.readFloat();
        stock_log_qty = in.readInt();
        number_of_notes = in.readInt();
        arodes_int_num = in.readInt();
        species_cd = in.readString();
    }

    public String getAdressForest() {
        return adress_forest;
    }

    public String getStockNr() {
        return stock_nr;
    }

    public String getOrigDocumentNr() {
        return orig_document_nr;
    }

    public String getWoodDat() {
        return wood_dat;
    }

    public String getSubStockNr() {
        return sub_stock_nr;
    }

    public float getStockQty() {
        return stock_qty;
    }

    public String getArtNr() {
        return art_nr;
    }

    public String getAssortCd() {
        return assort_cd;
    }

    public float getTreeLength() {
        return tree_length;
    }

    public int getDM() {
        return dm;
    }

    public float getUnitConvFactor() {
        return unit_conv_factor;
    }

    public int getStockLogQty() {
        return stock_log_qty;
    }

    public int getNumberOfNotes() {
        return number_of_notes;
    }

    /**
     * One of two setters; number_of_notes is written to the parcel, so the new count is carried
     * along when the item is parceled.
     */
    public void setNumberOfNotes(int nr){number_of_notes = nr;}

    public int getArodesIntNum() {
        return arodes_int_num;
    }

    /**
     * The other setter; the new species code is likewise written to the parcel, last in order.
     */
    public void setSpecies_cd(String speciesCd) {
        this.species_cd = speciesCd;
    }

    public String getSpeciesCd() {
        return species_cd;
    }
}
