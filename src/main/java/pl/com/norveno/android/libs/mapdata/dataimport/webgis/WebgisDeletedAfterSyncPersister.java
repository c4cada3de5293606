/*
 * Keeps in-memory lists of surveys and observations deleted after a sync, saves them as JSON
 * arrays in two files under the current project's media_sync_data folder, and reloads them.
 * Callers fill the lists with the add methods and call persistState to write them. restoreState
 * replaces the lists with the file contents, and the contains lookups search only the current
 * lists. The storage path is rebuilt from AppProperties on every access, so it follows whichever
 * project is current at call time.
 */
package pl.com.norveno.android.libs.mapdata.dataimport.webgis;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class WebgisDeletedAfterSyncPersister {

    private static final String DIR = "media_sync_data";

    public final List<SurveyTableUuidPair> deletedSurveys = new ArrayList<>();
    public final List<ObservationTableUuidPair> deletedObservations = new ArrayList<>();

    /**
     * Pairs each guid with the same table; for example, table "s" with guids [a, b] adds (s,a) and
     * then (s,b). Duplicates are kept.
     */
    public void addDeletedSurveys(String tableName, List<String> guids) {
        for (String guid : guids) {
            deletedSurveys.add(new SurveyTableUuidPair(tableName, guid));
        }
    }

    public void addDeletedObservations(List<ObservationTableUuidPair> guids) {
        deletedObservations.addAll(guids);
    }

    public void persistState() throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        // The old files are removed first so that an empty list leaves no file behind, which
        // restoreState then reads as an empty list.
        if (getDeletedSurveysAfterSyncFile().exists()) {
            FileHelper.justDeleteItProperly(getDeletedSurveysAfterSyncFile());
        }
        if (getDeletedObservationsAfterSyncFile().exists()) {
            FileHelper.justDeleteItProperly(getDeletedObservationsAfterSyncFile());
        }

        if (!deletedSurveys.isEmpty()) {
            // toArray yields Object[], so Jackson writes each element through its own getters, and
            // observation entries also carry the survey fields.
            mapper.writeValue(getDeletedSurveysAfterSyncFile(), deletedSurveys.toArray());
        }
        if (!deletedObservations.isEmpty()) {
            mapper.writeValue(getDeletedObservationsAfterSyncFile(), deletedObservations.toArray());
        }

    }

    public void restoreState() {
        deletedSurveys.clear();
        deletedObservations.clear();
        ObjectMapper mapper = new ObjectMapper();
        // An IOException from either read is only printed and stops further reading, so the
        // surveys may be restored while the observations stay empty.
        try {
            if (getDeletedSurveysAfterSyncFile().exists()) {
                deletedSurveys.addAll(Arrays.asList(mapper.readValue(getDeletedSurveysAfterSyncFile(), SurveyTableUuidPair[].class)));
            }
            if (getDeletedObservationsAfterSyncFile().exists()) {
                deletedObservations.addAll(Arrays.asList(mapper.readValue(getDeletedObservationsAfterSyncFile(), ObservationTableUuidPair[].class)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File getDeletedSurveysAfterSyncFile() {
        return new File(getStorageDir(), "deletedSurveysAfterSync.json");
    }

    private static File getDeletedObservationsAfterSyncFile() {
        return new File(getStorageDir(), "deletedObservationsAfterSync.json");
    }

    private static File getStorageDir() {
        File projectDir = new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName());
        File storage = new File(projectDir, DIR);
        // mkdirs also creates the project folder and any other missing parents.
        if (!storage.exists()) {
            storage.mkdirs();
        }
        return storage;
    }

    /**
     * Returns the first entry whose table and uuid both equal the arguments ignoring case, or null
     * if none does. Stored entries need a non-null table and uuid, because equalsIgnoreCase is
     * called on them.
     */
    public SurveyTableUuidPair containsDeletedSurvey(String tableName, String uuid) {
        for (SurveyTableUuidPair deletedSurvey : deletedSurveys) {
            if (deletedSurvey.getSurveyTable().equalsIgnoreCase(tableName) && deletedSurvey.getSurveyUuid().equalsIgnoreCase(uuid)) {
                return deletedSurvey;
            }
        }
        return null;
    }

    /**
     * Matches on the observation fields only, not on the parent survey, and returns the first
     * match or null in the same way.
     */
    public ObservationTableUuidPair containsDeletedObservation(String tableName, String uuid) {
        for (ObservationTableUuidPair deletedObservation : deletedObservations) {
            if (deletedObservation.getObservationTable().equalsIgnoreCase(tableName) && deletedObservation.getObservationUuid().equalsIgnoreCase(uuid)) {
                return deletedObservation;
            }
        }
        return null;
    }

    /**
     * Matches on the inherited survey fields and returns null, not an empty list, when no deleted
     * observation belongs to that survey.
     */
    public List<ObservationTableUuidPair> containsDeletedObservationBySurvey(String surveyTbName, String surveyUuid) {
        List<ObservationTableUuidPair> observations = new ArrayList<>();

        for (ObservationTableUuidPair deletedObservation : deletedObservations) {
            if (deletedObservation.getSurveyTable().equalsIgnoreCase(surveyTbName) && deletedObservation.getSurveyUuid().equalsIgnoreCase(surveyUuid)) {
                observations.add(deletedObservation);
            }
        }

        return observations.isEmpty() ? null : observations;
    }
}
