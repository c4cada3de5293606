/*
 * Collects GPS fix values as display strings for the GPS fix panel. Most fields are filled one at
 * a time through setters, while setAllValues copies six of them from a key/value map and adds a
 * label prefix to five. Every value is optional, because GpsFixInfoHolder hides any line whose
 * string is null or blank.
 */
package pl.com.norveno.android.mapview.infopanels.models;

import java.util.HashMap;

public class GpsFixInfoModel extends InfoModel {

    public static final int TYPE_GPS_FIX = 10001;

    private String accuracy;
    private String speed;
    private String pdop;
    private String hrms;
    private String vrms;
    private String d3rms;
    private String hdop;
    private String tX;
    private String tY;
    private String sats;
    private String age;
    private String rxb;
    private String outOfGeoidFileRange;
    private String state;

    /**
     * Titles start as empty strings rather than null, so a bound panel shows an empty title until
     * setTitleOpened or setTitleClosed is called.
     */
    public GpsFixInfoModel() {
        super(TYPE_GPS_FIX, "", "");
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getPdop() {
        return pdop;
    }

    public void setPdop(String pdop) {
        this.pdop = pdop;
    }

    public String gettX() {
        return tX;
    }

    public void settX(String tX) {
        this.tX = tX;
    }

    public String gettY() {
        return tY;
    }

    public void settY(String tY) {
        this.tY = tY;
    }

    public String getVrms() {
        return vrms;
    }

    public void setVrms(String vrms) {
        this.vrms = vrms;
    }

    public String getD3rms() {
        return d3rms;
    }

    public void setD3rms(String d3rms) {
        this.d3rms = d3rms;
    }

    public String getHdop() {
        return hdop;
    }

    public void setHdop(String hdop) {
        this.hdop = hdop;
    }

    public String getHrms() {
        return hrms;
    }

    public void setHrms(String hrms) {
        this.hrms = hrms;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSats() {
        return sats;
    }

    public void setSats(String sats) {
        this.sats = sats;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getRxb() {
        return rxb;
    }

    public void setRxb(String rxb) {
        this.rxb = rxb;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getOutOfGeoidFileRange() {
        return outOfGeoidFileRange;
    }

    public void setOutOfGeoidFileRange(String outOfGeoidFileRange) {
        this.outOfGeoidFileRange = outOfGeoidFileRange;
    }

    /**
     * Only keys present in the map are applied, and an absent key leaves the current value as it
     * was, so a partial map updates only part of the panel; for example, a map holding "hdop" ->
     * "1.2" sets hdop to "HDOP: 1.2" and changes nothing else.
     */
    public void setAllValues(HashMap<String, String> gpsFixMap) {
        if (gpsFixMap.containsKey("hdop")) {
            setHdop("HDOP: " + gpsFixMap.get("hdop"));
        }
        // Accuracy is stored exactly as given, without the label prefix the other five keys get.
        if (gpsFixMap.containsKey("accuracy")) {
            setAccuracy(gpsFixMap.get("accuracy"));
        }
        if (gpsFixMap.containsKey("pdop")) {
            setPdop("PDOP: " + gpsFixMap.get("pdop"));
        }
        if (gpsFixMap.containsKey("hrms")) {
            setHrms("H RMS: " + gpsFixMap.get("hrms"));
        }
        if (gpsFixMap.containsKey("vrms")) {
            setVrms("V RMS: " + gpsFixMap.get("vrms"));
        }
        if (gpsFixMap.containsKey("d3rms")) {
            setD3rms("3D RMS: " + gpsFixMap.get("d3rms"));
        }
    }

}
