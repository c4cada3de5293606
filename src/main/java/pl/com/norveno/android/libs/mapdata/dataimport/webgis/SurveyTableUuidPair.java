/*
 * Holds a survey table name and row UUID as a plain bean that Jackson writes and reads through its
 * getters and setters; ObservationTableUuidPair extends it with observation fields.
 */
package pl.com.norveno.android.libs.mapdata.dataimport.webgis;

public class SurveyTableUuidPair {
    private String surveyTable;
    private String surveyUuid;

    /**
     * Required by Jackson when deserializing.
     */
    public SurveyTableUuidPair() {

    }

    public SurveyTableUuidPair(String surveyTable, String surveyUuid) {
        this.surveyTable = surveyTable;
        this.surveyUuid = surveyUuid;
    }

    public String getSurveyTable() {
        return surveyTable;
    }

    public void setSurveyTable(String surveyTable) {
        this.surveyTable = surveyTable;
    }

    public String getSurveyUuid() {
        return surveyUuid;
    }

    public void setSurveyUuid(String surveyUuid) {
        this.surveyUuid = surveyUuid;
    }

}
