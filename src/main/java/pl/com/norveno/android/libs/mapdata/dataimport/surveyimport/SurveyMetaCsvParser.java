/*
 * Reads survey metadata CSV files whose first line names the columns and whose other lines each
 * hold one survey row. isMetaFileValid checks that the header holds exactly the fourteen known
 * columns, in any order. getData maps header names to positions and turns each data row into a
 * SurveyMeta, grouping rows in a map keyed by the row's guid value. Fields are split on plain
 * commas, with no quoting.
 */
package pl.com.norveno.android.libs.mapdata.dataimport.surveyimport;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class SurveyMetaCsvParser {

    /**
     * The fourteen expected header names, in the same order as the SurveyMeta constructor
     * parameters; mapLine reads them by index, and index 0 is the guid used as the grouping key.
     */
    private List<String> metaColumns = Arrays.asList("guid", "vector_idx", "survey_method", "height_amsl", "height_geoid", "x_project", "y_project", "longitude", "latitude", "pdop", "hrms", "vrms", "gps_status", "fixed_sats");

    /**
     * @param metaFile File of type .csv
     * @return true if every column of the header line is a known meta column and every meta column is present
     */
    public boolean isMetaFileValid(File metaFile) {
        Scanner scanner = null;
        try {
            scanner = new Scanner(metaFile);
            // An empty file has no header and is rejected; a missing file is also rejected, after
            // its stack trace is printed.
            if (!scanner.hasNextLine())
                return false;

            String firstLine = scanner.nextLine();
            List<String> csvColumns = Arrays.asList(firstLine.split(","));
            boolean hasRequiredColumns = hasAllRequiredColumns(csvColumns);

            return hasRequiredColumns;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /**
     * Passes when each list contains all of the other's elements, so order does not matter and a
     * repeated name still passes. An extra column such as note fails, and so does any missing meta
     * column.
     */
    private boolean hasAllRequiredColumns(List<String> csvColumns) {
        //meta columns is superset of csv columns
        return metaColumns.containsAll(csvColumns) && csvColumns.containsAll(metaColumns);
    }


    /**
     * Returns the rows grouped by guid, each list in file order, and a missing file gives an empty
     * map. The header must contain every meta column, as isMetaFileValid checks, because each
     * lookup unboxes the mapped index.
     */
    public Map<String, List<SurveyMeta>> getData(File metaFile) {
        Map<String, List<SurveyMeta>> metasPerShapeTable = new HashMap<>();
        Map<String, Integer> headerColumnsMapping = null;
        Scanner scanner = null;
        try {
            scanner = new Scanner(metaFile);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // The first line read becomes the header mapping and every later line is treated
                // as a data row.
                if (headerColumnsMapping == null) {
                    headerColumnsMapping = loadHeaders(line);
                } else {
                    loadLine(headerColumnsMapping, line, metasPerShapeTable);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return metasPerShapeTable;
    }

    private void loadLine(Map<String, Integer> headerColumnsMapping, String line
            , Map<String, List<SurveyMeta>> metasPerShapeTable) {
        // String.split drops trailing empty strings, so a row must hold values up to its last
        // mapped column for the indexes to be in range.
        String[] lineValues = line.split(",");

        String guid = lineValues[headerColumnsMapping.get(metaColumns.get(0))];
        List<SurveyMeta> surveyMetas = new ArrayList<>();
        // Rows sharing a guid are appended to the same list, so the map keeps one entry per
        // distinct guid.
        if (metasPerShapeTable.containsKey(guid)) {
            surveyMetas = metasPerShapeTable.get(guid);
        }
        SurveyMeta surveyMeta = mapLine(headerColumnsMapping, lineValues);

        surveyMetas.add(surveyMeta);
        metasPerShapeTable.put(guid, surveyMetas);
    }

    private SurveyMeta mapLine(Map<String, Integer> headerColumnsMapping, String[] lineValues) {
        SurveyMeta surveyMeta;
        // Every field except guid and vector_idx turns the literal text null into a Java null;
        // other values, including empty strings, are kept as text.
        surveyMeta = new SurveyMeta(
                lineValues[headerColumnsMapping.get(metaColumns.get(0))],
                lineValues[headerColumnsMapping.get(metaColumns.get(1))],
                lineValues[headerColumnsMapping.get(metaColumns.get(2))].equals("null") ? null : lineValues[headerColumnsMapping.get(metaColumns.get(2))],
                lineValues[headerColumnsMapping.get(metaColumns.get(3))].equals("null") ? null : lineValues[headerColumnsMapping.get(metaColumns.get(3))],
                lineValues[headerColumnsMapping.get(metaColumns.get(4))].equals("null") ? null : lineValues[headerColumnsMapping.get(metaColumns.get(4))],
                lineValues[headerColumnsMapping.get(metaColumns.get(5))].equals("null") ? null : lineValues[headerColumnsMapping.get(metaColumns.get(5))],
                lineValues[headerColumnsMapping.get(metaColumns.get(6))].equals("null") ? null : lineValues[headerColumnsMapping.get(metaColumns.get(6))],
                lineValues[headerColumnsMapping.get(metaColumns.get(7))].equals("null") ? null : lineValues[headerColumnsMapping.get(metaColumns.get(7))],
                lineValues[headerColumnsMapping.get(metaColumns.get(8))].equals("null") ? null : lineValues[headerColumnsMapping.get(metaColumns.get(8))],
                lineValues[headerColumnsMapping.get(metaColumns.get(9))].equals("null") ? null : lineValues[headerColumnsMapping.get(metaColumns.get(9))],
                lineValues[headerColumnsMapping.get(metaColumns.get(10))].equals("null") ? null : lineValues[headerColumnsMapping.get(metaColumns.get(10))],
                lineValues[headerColumnsMapping.get(metaColumns.get(11))].equals("null") ? null : lineValues[headerColumnsMapping.get(metaColumns.get(11))],
                lineValues[headerColumnsMapping.get(metaColumns.get(12))].equals("null") ? null : lineValues[headerColumnsMapping.get(metaColumns.get(12))],
                lineValues[headerColumnsMapping.get(metaColumns.get(13))].equals("null") ? null : lineValues[headerColumnsMapping.get(metaColumns.get(13))]
        );
        return surveyMeta;
    }

    /**
     * Maps each header name to its position, with names used exactly as written and not trimmed.
     * If a name repeats, its last position wins.
     */
    private Map<String, Integer> loadHeaders(String line) {
        Map<String, Integer> columnsMapping = new HashMap<>();
        String[] columnNames = line.split(",");

        for (int nr = 0; nr < columnNames.length; nr++) {
            columnsMapping.put(columnNames[nr], nr);
        }

        return columnsMapping;
    }
}
