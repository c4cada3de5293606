/*
 * Lists the data options a SILP import can ask for. Each option has a code, whether it is selected
 * by default, whether it is shown, whether it needs a date range, and whether it may be used in an
 * update. The static methods filter the constants in declaration order and return a new list on
 * each call. Of the fifteen options, only NEWVERSION and NOINDEX are hidden.
 */
package pl.com.norveno.android.amldata.silp;

import java.util.ArrayList;

public enum SilpImportOptions {
    TAKSACYJNY("", true, true, false, false),
    EWIDENCJA("ewidencja", false, true, false, false),
    PLANY("plany", false,true, true,true),
    POZYSKANIE("pozyskanie", false, true, true,true),
    MAGAZYN("magazyn", false, true, true, true),
    PLANYPROJ("planyProj", false,true, false, true),
    CZYNNOSCI("czynnosci", false, true, true, false),
    SZACUNKI("szacunki", false,true, true,false),
    ZLECENIA("zlecenia", false, true, true, true),
    ZESTAWIENIA("zestawienia", false, true, true, true),
    SZKICELESNE("szkice", false, true, true, true),
    DROGIDSD("drogi", false,true, false, false),
    SZKICOWNIK("szkicownik", false, true, false, false),
    NEWVERSION("newVersion", true, false, false, true),
    NOINDEX("noindex", true, false, false, true),;

    public final String code;
    public final boolean selected;
    public final boolean visible;
    public final boolean dateNeeded;
    public final boolean availableInUpdate;

    SilpImportOptions(String code, boolean selected, boolean visible, boolean dateNeeded, boolean availableInUpdate) {
        this.code = code;
        this.selected = selected;
        this.visible = visible;
        this.dateNeeded = dateNeeded;
        this.availableInUpdate = availableInUpdate;
    }

    public static ArrayList<SilpImportOptions> getVisible() {
        ArrayList<SilpImportOptions> visibleOpts = new ArrayList<>();
        for (SilpImportOptions opt : SilpImportOptions.values()) {
            if (opt.visible)
                visibleOpts.add(opt);
        }
        return visibleOpts;
    }
    /**
     * Returns the options that are selected by default: TAKSACYJNY, NEWVERSION and NOINDEX.
     */
    public static ArrayList<SilpImportOptions> getSelected() {
        ArrayList<SilpImportOptions> visibleOpts = new ArrayList<>();
        for (SilpImportOptions opt : SilpImportOptions.values()) {
            if (opt.selected)
                visibleOpts.add(opt);
        }
        return visibleOpts;
    }

    /**
     * Requires both flags, so NEWVERSION and NOINDEX are left out even though they are allowed in
     * updates. This leaves seven options, from PLANY to SZKICELESNE.
     */
    public static ArrayList<SilpImportOptions> getUpdateOptions() {
        ArrayList<SilpImportOptions> availableOpts = new ArrayList<>();
        for (SilpImportOptions opt : SilpImportOptions.values())
            if (opt.availableInUpdate && opt.visible)
                availableOpts.add(opt);
        return availableOpts;
    }
}
