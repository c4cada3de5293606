/*
 * Holds the choices for one WebGIS import: server configuration, forestries, data options, date
 * range, update flag, layer names and whether non-LMN layers are fetched afterwards. The
 * constructor fills options, dates and the flag, and setters fill the rest. getSelectedLayers
 * drops the four sketch layers unless the data options request sketches.
 */
package pl.com.norveno.android.amldata.webgis;

import java.util.ArrayList;
import java.util.Arrays;

import pl.com.norveno.android.libs.forestinfo.sketches.models.WebGisConfiguration;

public class WebGisImportConfig {

    public WebGisConfiguration webgisConfig;
    public String[] forestries;
    private Boolean downloadNonLmnLayers;

    public WebGisConfiguration getWebgisConfig() {
        return webgisConfig;
    }

    public void setWebgisConfig(WebGisConfiguration webgisConfig) {
        this.webgisConfig = webgisConfig;
    }

    public String[] getForestries() {
        return forestries;
    }

    public void setForestries(String[] forestries) {
        this.forestries = forestries;
    }

    private String[] dataOptions;


    /**
     * Boxed values that the creator task unboxes, so both must be non-null before an import runs.
     */
    private Integer fromDate;
    private Integer toDate;
    private boolean isUpdate;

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

    public Boolean getDownloadNonLmnLayers() {
        return downloadNonLmnLayers;
    }

    public void setDownloadNonLmnLayers(Boolean downloadNonLmnLayers) {
        this.downloadNonLmnLayers = downloadNonLmnLayers;
    }

    /**
     * "szkice" is matched case-insensitively and returns the stored array itself. Otherwise a new
     * array is built with the first occurrence of each sketch layer removed: ["a","szkic_pkt"]
     * gives ["a"]. Both dataOptions and selectedLayers must be non-null.
     */
    public String[] getSelectedLayers() {
        boolean isSzkice = false;
        for (String s : dataOptions) {
            if ("szkice".equalsIgnoreCase(s)) {
                isSzkice = true;
                break;
            }
        }
        if (isSzkice){
            return selectedLayers;
        }
        ArrayList<String> selectedLayersArray = new ArrayList<>(Arrays.asList(selectedLayers));
        selectedLayersArray.remove("szkic_pkt");
        selectedLayersArray.remove("szkic_lin");
        selectedLayersArray.remove("szkic_pol");
        selectedLayersArray.remove("szkic_pnsw");
        return selectedLayersArray.toArray(new String[]{});

    }

    public void setSelectedLayers(String[] selectedLayers) {
        this.selectedLayers = selectedLayers;
    }

    private String[] selectedLayers;

    /**
     * The server config, forestries and layers stay null until their setters run, and
     * setSelectedLayers must run before getSelectedLayers.
     */
    public WebGisImportConfig(String[] dataOptions, Integer fromDate, Integer toDate, Boolean downloadNonLmnLayers) {
        this.dataOptions = dataOptions;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.downloadNonLmnLayers = downloadNonLmnLayers;
    }


}
