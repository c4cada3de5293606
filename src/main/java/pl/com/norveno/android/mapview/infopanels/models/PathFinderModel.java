/*
 * Holds the display strings of the path finder panel: dlugosc, the three dlugoscDrogi values and
 * ograniczenia, tagged with TYPE_PATH_FINDER. Nothing is computed here: callers set each value,
 * and PathFinderViewHolder hides any value that stays null or blank.
 */
package pl.com.norveno.android.mapview.infopanels.models;

public class PathFinderModel extends InfoModel {

    public static final int TYPE_PATH_FINDER = 10009;

    private String dlugosc;
    private String dlugoscDrogiP;
    private String dlugoscDrogiW;
    private String dlugoscDrogiL;
    private String ograniczenia;

    /**
     * Leaves both titles and all five values null until set.
     */
    public PathFinderModel() {
        super(TYPE_PATH_FINDER);
    }

    /**
     * The first argument becomes the expanded-state title and the second the collapsed-state
     * title; the five values still start null.
     */
    public PathFinderModel(String title, String titleClosed) {
        super(TYPE_PATH_FINDER, title, titleClosed);
    }

    public String getDlugosc() {
        return dlugosc;
    }

    public void setDlugosc(String dlugosc) {
        this.dlugosc = dlugosc;
    }

    public String getDlugoscDrogiP() {
        return dlugoscDrogiP;
    }

    public void setDlugoscDrogiP(String dlugoscDrogiP) {
        this.dlugoscDrogiP = dlugoscDrogiP;
    }

    public String getDlugoscDrogiW() {
        return dlugoscDrogiW;
    }

    public void setDlugoscDrogiW(String dlugoscDrogiW) {
        this.dlugoscDrogiW = dlugoscDrogiW;
    }

    public String getDlugoscDrogiL() {
        return dlugoscDrogiL;
    }

    public void setDlugoscDrogiL(String dlugoscDrogiL) {
        this.dlugoscDrogiL = dlugoscDrogiL;
    }

    public String getOgraniczenia() {
        return ograniczenia;
    }

    public void setOgraniczenia(String ograniczenia) {
        this.ograniczenia = ograniczenia;
    }

}
