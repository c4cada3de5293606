/*
 * Holds the settings for one SILP import: the server configuration, the data options, a date
 * range, the update flag, forestries and the layers to fetch. getSelectedLayers removes the four
 * sketch layers unless one of the data options is "szkice", the code of
 * SilpImportOptions.SZKICELESNE.
 */
package pl.com.norveno.android.amldata.silp;

import java.util.ArrayList;
import java.util.Arrays;

import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;

public class SilpImportConfig {

   public SilpConfiguration getSilpConfig() {
        return silpConfig;
    }

    public void setSilpConfig(SilpConfiguration silpConfig) {
        this.silpConfig = silpConfig;
    }

    public SilpConfiguration silpConfig;

    private String[] dataOptions;
    private Integer fromDate;
    private Integer toDate;
    private boolean isUpdate;
    public String[] forestries;
    private String[] selectedLayers;

    public String[] getForestries() {
        return forestries;
    }

    public void setForestries(String[] forestries) {
        this.forestries = forestries;
    }

    public String[] getDataOptions() {
        return dataOptions;
    }

    public Integer getFromDate() {
        return fromDate;
    }

    public Integer getToDate() {
        return toDate;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean update) {
        isUpdate = update;
    }

    /**
     * Both dataOptions and selectedLayers must be non-null, or this throws. "szkice" is matched
     * ignoring case, but layer names are removed only on an exact match, and only the first copy
     * of each. For example, [a, szkic_pkt] without "szkice" gives [a].
     */
    public String[] getSelectedLayers() {
        boolean skiceChosen = false;
        for (String s : dataOptions) {
            if ("szkice".equalsIgnoreCase(s)) {
                skiceChosen = true;
                break;
            }
        }
        if (skiceChosen) {
            return selectedLayers;
        }

        ArrayList<String> lista = new ArrayList<>(Arrays.asList(selectedLayers));
        lista.remove("szkic_pkt");
        lista.remove("szkic_lin");
        lista.remove("szkic_pol");
        lista.remove("szkic_pnsw");
        return lista.toArray(new String[0]);
    }

    public void setSelectedLayers(String[] selectedLayers) {
        this.selectedLayers = selectedLayers;
    }

    /**
     * The server configuration, layers, forestries and update flag are left unset here and have to
     * be filled in through their setters before the config is used.
     */
    public SilpImportConfig(String[] dataOptions, Integer fromDate, Integer toDate) {
        this.dataOptions = dataOptions;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

}
