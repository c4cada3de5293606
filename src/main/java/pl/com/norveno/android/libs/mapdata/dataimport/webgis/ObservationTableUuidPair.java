/*
 * Identifies an observation row by its table name and UUID, and inherits its parent survey's table
 * and UUID. WebgisDeletedAfterSyncPersister stores lists of these pairs and matches them
 * case-insensitively.
 */
package pl.com.norveno.android.libs.mapdata.dataimport.webgis;

public class ObservationTableUuidPair  extends SurveyTableUuidPair {

    private String observationTable;
    private String observationUuid;

    /**
     * Jackson calls this constructor when it reads the persisted JSON, then fills every field
     * through the setters, the inherited survey fields included.
     */
    public ObservationTableUuidPair() {
    }

    public ObservationTableUuidPair(String surveyTable, String surveyUuid, String observationTable, String observationUuid) {
        super(surveyTable, surveyUuid);
        this.observationTable = observationTable;
        this.observationUuid = observationUuid;
    }

    public String getObservationTable() {
        return observationTable;
    }

    public void setObservationTable(String observationTable) {
        this.observationTable = observationTable;
    }

    public String getObservationUuid() {
        return observationUuid;
    }

    public void setObservationUuid(String observationUuid) {
        this.observationUuid = observationUuid;
    }
}
