package pl.com.norveno.android.libs.mlasextension.multimedia.converter;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dorvoza.VectorDatabase;

public class MultimediaStructConverter {

    /**
     * The sdcard directory is the root holding both the original file paths and the new per-survey
     * folders.
     */
    public void doTheJob(VectorDatabase vectorDatabaseOfSurvey, SQLiteDatabase maslcpdDatabase, File sdcard) throws SQLException, dorvoza.Exception {
        MultimediaConverterDbHelper dbHelper = new MultimediaConverterDbHelper();
        //1. From maslcpd db get names of survey tables and related columns
        Map<String,List<String>> surveyTablesAndColumns = dbHelper.getSurveyLayersWithMultimediaColumns(maslcpdDatabase);
        // No multimedia columns means there is nothing to convert, so the survey database is never
        // queried.
        if (surveyTablesAndColumns.isEmpty()) {
            return;
        }

        //2. From db get names of files, for each survey entity
        List<SurveyObjectToConvert> objectToConverts = new ArrayList<>();
        for (String tableName : surveyTablesAndColumns.keySet()) {
            List<String> tableColumns = surveyTablesAndColumns.get(tableName);
            objectToConverts.addAll(dbHelper.loadObjectsToConvert(vectorDatabaseOfSurvey, tableName, tableColumns));
        }
        if (objectToConverts.isEmpty()) {
            return;
        }

        for (SurveyObjectToConvert surveyObject : objectToConverts) {
            if (surveyObject.getFileNames().isEmpty()) {
                continue;
            }
            // Each object with files runs the update for the entire list again, not just for
            // itself. Its files are moved only when that whole transaction reports success.
            if (dbHelper.updateSurveyToMultimediaFilesCount(vectorDatabaseOfSurvey, objectToConverts)) {
                moveMultimediaFilesToNewLocation(sdcard, surveyObject);
            }
            //Transaction to update file names in database should be atomic
            //so if we would not modify ANY survey object, transaction would be rolled back
            // thus files are moved only if transaction was successfully committed
        }

    }

    /**
     * File names are resolved against dcimDirectory. Missing files are skipped, and a failed
     * rename is ignored.
     */
    private void moveMultimediaFilesToNewLocation(File dcimDirectory, SurveyObjectToConvert surveyObject) {
        if (surveyObject.getFileNames().isEmpty()) {
            return;
        }
        File multimediaNewDir = prepareNewMultimediaDir(dcimDirectory,surveyObject);
        for (String fileName : surveyObject.getFileNames()) {
            File dcimMultimediaDir = new File(dcimDirectory,fileName);
            if (dcimMultimediaDir.exists()) {
                // Only the last path segment is kept, so every file lands directly in the survey
                // directory.
                dcimMultimediaDir.renameTo(new File(multimediaNewDir, dcimMultimediaDir.getName()));
            }
        }
    }

    private File prepareNewMultimediaDir(File dcimDirectory, SurveyObjectToConvert surveyObject) {
        File newDirForSurveyFiles = new File(dcimDirectory,surveyObject.prepareSurveyDirPath());
        if (!newDirForSurveyFiles.exists()) {
            newDirForSurveyFiles.mkdirs();
        }
        return newDirForSurveyFiles;
    }

}
