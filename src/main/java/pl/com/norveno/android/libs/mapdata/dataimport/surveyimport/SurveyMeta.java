/*
 * Holds one survey metadata row as fourteen final strings, set once by the constructor and never
 * changed.
 */
package pl.com.norveno.android.libs.mapdata.dataimport.surveyimport;

public class SurveyMeta {
    public final String guid;
    public final String vectorIdx;
    public final String surveyMethod;
    public final String heightAmsl;
    public final String heightGeoid;
    public final String xProject;
    public final String yProject;
    public final String longitude;
    public final String latitude;
    public final String pdop;
    public final String hrms;
    public final String vrms;
    public final String gpsStatus;
    public final String fixedSats;


    /**
     * Parameters follow the order of SurveyMetaCsvParser.metaColumns, which mapLine passes by
     * position. When filled by that parser, any field but guid and vectorIdx may be null where the
     * CSV held the text null.
     */
    public SurveyMeta(String guid, String vectorIdx, String surveyMethod, String heightAmsl, String heightGeoid, String xProject, String yProject, String longitude, String latitude, String pdop, String hrms, String vrms, String gpsStatus, String fixedSats) {
        this.guid = guid;
        this.vectorIdx = vectorIdx;
        this.surveyMethod = surveyMethod;
        this.heightAmsl = heightAmsl;
        this.heightGeoid = heightGeoid;
        this.xProject = xProject;
        this.yProject = yProject;
        this.longitude = longitude;
        this.latitude = latitude;
        this.pdop = pdop;
        this.hrms = hrms;
        this.vrms = vrms;
        this.gpsStatus = gpsStatus;
        this.fixedSats = fixedSats;
    }
}
