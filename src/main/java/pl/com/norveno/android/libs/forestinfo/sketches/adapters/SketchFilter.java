/*
 * Holds the criteria chosen for narrowing the sketch list and turns them into query conditions. A
 * filter is built from Intent extras by of(), or restored from a Parcel, and writeToParcel writes
 * it back in the same field order. Enum criteria travel as their constant names in both forms, and
 * absent criteria are null. createGeneralFilter adds one condition for each criterion that is set,
 * and createSketchFilterWithoutForestry returns a copy without the location criteria.
 */
package pl.com.norveno.android.libs.forestinfo.sketches.adapters;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;

import pl.com.norveno.android.libs.commons.data.GeneralFilter;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.sketches.models.ListItemSketch;

public class SketchFilter implements Parcelable {

    /**
     * Intent extra keys read by of(). Each holds a plain string, and the three enum keys must hold
     * a constant name such as CONTROLLED.
     */
    public static final String DATE_FROM          = "insert_date_f";
    public static final String DATE_TO            = "insert_date_t";
    public static final String DEPARTMENT         = "forestry";
    public static final String SECTION            = "compartment";
    public static final String WYDZIELENIA        = "subarea";
    public static final String CONTROL_STATE      = "controlState";
    public static final String AUTHOR             = "author";
    public static final String TYPE               = "type";
    public static final String STATE              = "state";

    /**
     * Dates stay as the strings they arrive as and go unchanged into the insert_date comparisons,
     * with both bounds inclusive.
     */
    public final String dateFrom;
    public final String dateTo;
    /**
     * createGeneralFilter joins forestry, compartment and subarea with hyphens into one address
     * prefix.
     */
    public final String forestry;
    public final String compartment;
    public final String subarea;
    public final ControlState controlState;
    public final String author;
    public final ListItemSketch.Type type;
    public final ListItemSketch.ControlType state;

    public SketchFilter(String dateFrom, String dateTo, String forestry,
            String compartment, String subarea, ControlState controlState,
            String author, ListItemSketch.Type type, ListItemSketch.ControlType state) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.forestry = forestry;
        this.compartment = compartment;
        this.subarea = subarea;
        this.controlState = controlState;
        this.author = author;
        this.type = type;
        this.state = state;
    }

    /**
     * Fields must be read in the exact order writeToParcel writes them; a shifted read would put,
     * say, the dateTo string into dateFrom. A null string marks an absent enum, and a non-null
     * string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    protected SketchFilter(Parcel in) {
        dateFrom = in.readString();
        dateTo = in.readString();
        forestry = in.readString();
        compartment = in.readString();
        subarea = in.readString();
        String controlStateValue = in.readString();
        controlState = controlStateValue == null ? null : ControlState.valueOf(controlStateValue);
        author = in.readString();
        String typeValue = in.readString();
        type = typeValue == null ? null : ListItemSketch.Type.valueOf(typeValue);
        String stateValue = in.readString();
        state = stateValue == null ? null : ListItemSketch.ControlType.valueOf(stateValue);

    }

    /**
     * Lets Android rebuild filters from a Parcel, for example when one is passed inside an Intent
     * or Bundle.
     */
    public static final Creator<SketchFilter> CREATOR = new Creator<SketchFilter>() {
        @Override
        public SketchFilter createFromParcel(Parcel in) {
            return new SketchFilter(in);
        }

        @Override
        public SketchFilter[] newArray(int size) {
            return new SketchFilter[size];
        }
    };

    /**
     * Whether a sketch has a matching note row. stringRes is the resource id of the label shown
     * for each choice.
     */
    public enum ControlState {
        CONTROLLED(R.string.sketch_filter_state_controlled),
        UNCONTROLLED(R.string.sketch_filter_state_notcontrolled);

        public final Integer stringRes;

        ControlState(Integer stringRes) {
            this.stringRes = stringRes;
        }
    }

    /**
     * A missing extra becomes null. The null checks come first because Enum.valueOf throws
     * NullPointerException for a null name; a name that is present but unknown throws
     * IllegalArgumentException.
     */
    public static SketchFilter of(Intent data) {
        return new SketchFilter(
                data.getStringExtra(SketchFilter.DATE_FROM),
                data.getStringExtra(SketchFilter.DATE_TO),
                data.getStringExtra(SketchFilter.DEPARTMENT),
                data.getStringExtra(SketchFilter.SECTION),
                data.getStringExtra(SketchFilter.WYDZIELENIA),
                data.getStringExtra(SketchFilter.CONTROL_STATE) == null ? null : Enum.valueOf(ControlState.class, data.getStringExtra(SketchFilter.CONTROL_STATE)),
                data.getStringExtra(SketchFilter.AUTHOR),
                data.getStringExtra(SketchFilter.TYPE) == null ? null : Enum.valueOf(ListItemSketch.Type.class, data.getStringExtra(SketchFilter.TYPE)),
                data.getStringExtra(SketchFilter.STATE) == null ? null : Enum.valueOf(ListItemSketch.ControlType.class, data.getStringExtra(SketchFilter.STATE))
        );
    }

    /**
     * Each criterion that is set adds one condition joined with AND, so a filter with every field
     * null or empty yields an empty GeneralFilter.
     */
    public GeneralFilter createGeneralFilter() throws ParseException {
        GeneralFilter generalFilter = new GeneralFilter();
        if (!StringUtils.isNullOrEmpty(dateFrom)) {
            generalFilter.addFilter(new GeneralFilter.SingleFilter("insert_date", dateFrom, " AND ", " >= "));
        }
        if (!StringUtils.isNullOrEmpty(dateTo)) {
            generalFilter.addFilter(new GeneralFilter.SingleFilter("insert_date", dateTo, " AND ", " <= "));
        }
        // The prefix is built left to right. Forestry A, compartment 12 and subarea b give
        // "A-12-b%" for LIKE, which matches any address starting with A-12-b. With only
        // compartment 12 set, the prefix becomes "-12%".
        String addressFilter = "";
        if (!StringUtils.isNullOrEmpty(forestry)) {
            addressFilter += forestry;
        }
        if (!StringUtils.isNullOrEmpty(compartment)) {
            addressFilter += "-" + compartment;
        }
        if (!StringUtils.isNullOrEmpty(subarea)) {
            addressFilter += "-" + subarea;
        }
        if (!StringUtils.isNullOrEmpty(addressFilter)) {
            generalFilter.addFilter(new GeneralFilter.SingleFilter("fa.adress_forest", addressFilter + "%", " AND ", " LIKE "));
        }
        if (type != null) {
            generalFilter.addFilter(new GeneralFilter.SingleFilter("sketch_type_cd", type.typeCd.toUpperCase(), "AND ", " = "));
        }
        // Both control states left-join the notes table on the forest address. A sketch counts as
        // controlled when the joined nt.forest_sketch_id is not null, and as uncontrolled when no
        // note row matched, which leaves that column null.
        if (controlState != null) {
            if (ControlState.CONTROLLED.equals(controlState)) {
                generalFilter.addFilter(
                        new GeneralFilter.JoinFilter(
                                "nt.forest_sketch_id",
                                null, " AND ", " IS NOT ",
                                " LEFT JOIN other.notesTable nt ON nt.adress_forest = fa.adress_forest "));
            } else if (ControlState.UNCONTROLLED.equals(controlState)) {
                generalFilter.addFilter(
                        new GeneralFilter.JoinFilter(
                                "nt.forest_sketch_id",
                                null, " AND ", " IS ",
                                " LEFT JOIN other.notesTable nt ON nt.adress_forest = fa.adress_forest "));
            }
        }
        if (!StringUtils.isNullOrEmpty(author)) {
            generalFilter.addFilter(new GeneralFilter.SingleFilter("user_id", author, " AND ", " = "));
        }
        if (state != null) {
            generalFilter.addFilter(new GeneralFilter.SingleFilter("gfs.validate_status", state.code, " AND ", " = "));
        }
        return generalFilter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them. Enums go as their toString
     * text and absent ones as a null string, so this method and that constructor must change
     * together.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(dateFrom);
        parcel.writeString(dateTo);
        parcel.writeString(forestry);
        parcel.writeString(compartment);
        parcel.writeString(subarea);
        if (controlState == null) {
            parcel.writeString(null);
        } else {
            parcel.writeString(controlState.toString());
        }
        parcel.writeString(author);
        if (type == null) {
            parcel.writeString(null);
        } else {
            parcel.writeString(type.toString());
        }

        if (state == null) {
            parcel.writeString(null);
        } else {
            parcel.writeString(state.toString());
        }
    }

    /**
     * The copy drops the three location criteria, so createGeneralFilter on it adds no address
     * LIKE condition. Dates, control state, author, type and state are kept.
     */
    public SketchFilter createSketchFilterWithoutForestry() {
        return new SketchFilter(
                this.dateFrom,
                this.dateTo,
                null,
                null,
                null,
                this.controlState,
                this.author,
                this.type,
                this.state);
    }

}
