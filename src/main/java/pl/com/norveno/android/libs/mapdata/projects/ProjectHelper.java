/*
 * Static helpers that find project directories under the configured projects path, check that a
 * project directory or ZIP archive holds the required entries, pick unused project names, and
 * build the file lists used to zip, copy or measure a project. Those lists combine three sources
 * in a fixed order: the fixed entries from getProjectFilesNames, raster files found by listing the
 * project directory, and plain files from a multimedia subdirectory whose name comes from a string
 * resource. Required entries are listed even when they are missing on disk, while optional ones
 * are listed only when present.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.filefilter.RegexFileFilter;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ProjectHelper {

    /* Lista wszystkich plików lub katalogów (ProjectFile) które wchodzą w skład
     * projektu. Pliki minimalnie potrzebne do poprawnego działania projektu
     * oznaczone są jako "isNecessary = true".
     */
    private static ProjectFile[] getProjectFilesNames(){
        // The same three names are checked on disk by isProjectValid, and through the isNecessary
        // flag they are checked inside an archive by isFileValidProject.
        return new ProjectFile[] {
                new ProjectFile("vectors.sqlite", true),
                new ProjectFile("meta_db.sqlite", true),
                new ProjectFile("prj", true)
        };
    }

    /**
     * Collects each entry whose lowercased name starts with the base name FileHelper derives from
     * rasters.sqlite, or ends with gpkg. Each one is marked optional, and since they come from a
     * listing they existed when listed.
     */
    private static List<ProjectFile> prepareRasterFiles(File projectDir) {
        List<ProjectFile> files = new ArrayList<>();
        final String rasterBaseFileName = FileHelper.getFileWithoutExtension(
                new File("rasters.sqlite".toLowerCase())).getName();
        File [] array = projectDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().startsWith(rasterBaseFileName)
                        || name.toLowerCase().endsWith("gpkg");
            }
        });
        for (File file : array) {
            files.add(new ProjectFile(file.getName(), false));
        }
        return files;
    }

    /**
     * Matches directory names under the projects path without regard to case. Returns false when
     * that path cannot be listed, because getAllProjects then yields null.
     */
    public static boolean projectExists(String projectName) {
        boolean isProjectExists = false;
        File[] projects = getAllProjects();
        if (projects == null) {
            return false;
        }
        for (File project : projects) {
            if (project.getName().equalsIgnoreCase(projectName)) {
                isProjectExists = true;
                break;
            }
        }
        return isProjectExists;
    }

    private static File getProjectsDir() {
        return new File(AppProperties.getInstance().getProjectsPath());
    }


    public static File[] getAllProjects() {
        // Only subdirectories count as projects. File.listFiles returns null when the projects
        // path is missing or is not a directory, so callers must handle null.
        File[]  projects = getProjectsDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        return projects;
    }

    public static String getCurrentProjectName() {
        return AppProperties.getInstance().getCurrentProjectName();
    }

    /**
     * Returns true when a project with this name exists, ignoring case.
     */
    private static boolean isProjectNameTaken(File[] projects, String candidate) {
        boolean isTaken = false;
        for (File file : projects) {
            if (file.getName().equalsIgnoreCase(candidate)) {
                isTaken = true;
                break;
            }
        }
        return isTaken;
    }

    /**
     * The name always changes at least once, because the taken check runs after the loop body.
     * Example with postfix _copy and name Map: Map becomes Map_copy. If that is taken, the
     * endsWith branch gives Map_copy1. If that is also taken, the regex branch splits it into
     * Map_copy and 1 and yields Map_copy2, and so on until a name is free without regard to case.
     */
    public static String findFirstAvailableName(String postfix, String projectName) {
        File[] projects = getAllProjects();
        String tmpProjectName = projectName;
        do{
            if(tmpProjectName.endsWith(postfix)) {
                tmpProjectName = tmpProjectName + 1;
            }
            else if(tmpProjectName.matches(".+?" + postfix + "\\d+")) {
                Matcher m = Pattern.compile("(.+?" + postfix + ")(\\d+)").matcher(tmpProjectName);
                if(m.find() && m.groupCount() > 1) {
                    int num = Integer.valueOf(m.group(2));
                    num++;
                    tmpProjectName = m.group(1) + String.valueOf(num);
                }
                else {
                    tmpProjectName += postfix;
                }
            }
            else {
                tmpProjectName += postfix;
            }
        } while (ProjectHelper.isProjectNameTaken(projects, tmpProjectName));
        return tmpProjectName;
    }

    public static String normalizeProjectName(String projectName) {
        // Only spaces are replaced and every other character passes through, so my map 2 becomes
        // my_map_2.
        return projectName.replace(' ', '_');
    }

    /**
     * Sprawdza czy format bazy projektu jest kompatybilny z aktualną wersją kodu.
     * @param projectDir
     * @return true jeśli wersja formatu bazy jest obsługiwana, false - jeśli nie
     */
    public static boolean isProjectVersionValid(File projectDir, int expectedVectorsVersion, int expectedMetaVersion) {
        // Only a directory that passes isProjectValid is opened. getVersion reads each SQLite
        // file's user_version, and the project passes when neither value is newer than expected.
        // With an expected value of 23, a file at 22 or 23 passes and one at 24 fails.
        boolean result = false;
        if(isProjectValid(projectDir)){
            File vectorsFile = new File(projectDir, "vectors.sqlite");
            File metaFile = new File(projectDir, "meta_db.sqlite");

            // sprawdzenie bazy z wektorami
            SQLiteDatabase database = SQLiteDatabase.openDatabase(vectorsFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            int dbVersion = database.getVersion();
            // Closed before the variable is reused for the metadata file, so each read-only handle
            // is released.
            database.close();

            // sprawdzenie bazy z metadanymi
            database = SQLiteDatabase.openDatabase(metaFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            int metaDbVersion = database.getVersion();
            database.close();

            if(dbVersion <= expectedVectorsVersion && metaDbVersion <= expectedMetaVersion){
                result = true;
            }
        }
        return result;
    }

    /**
     * Sprawdza poprawność struktury katalogu projektu.
     * @param projectDir
     * @return true jeśli struktura jest poprawna, false - jeśli nie
     */
    public static boolean isProjectValid(File projectDir) {
        // A missing directory yields false. Otherwise the three required entries are checked in
        // turn, and the first absent one returns false.
        boolean result = false;

        if(projectDir.exists()){
            // czy istnieje plik .prj?
            File prjFile = new File(projectDir, "prj");
            if(!prjFile.exists()){
                return false;
            }
            // czy istnieje plik z wektorami?
            File vectorsFile = new File(projectDir, "vectors.sqlite");
            if(!vectorsFile.exists()){
                return false;
            }
            // czy istnieje plik z metadanymi?
            File metaFile = new File(projectDir, "meta_db.sqlite");
            if(!metaFile.exists()){
                return false;
            }
            // wszystkie wymagane pliki istnieją
            result = true;
        }
        return result;
    }

    public static boolean isFileValidProject(File zipFile){
        // Starts from the names of the required entries and removes each archive entry name that
        // equals one exactly. The archive is therefore valid only when every required name appears
        // as an entry with exactly that name. An IOException leaves the list full, so the result
        // is false.
        List<String> filesNames = new ArrayList<>();
        boolean isValidProject = false;

        for (ProjectFile item : getProjectFilesNames()) {
            if(item.isNecessary){
                filesNames.add(item.fileName);
            }
        }

        try {
            ZipFile zip = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> entries = zip.entries();

            while(entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    filesNames.remove(entry.getName());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(filesNames.size() == 0){
            isValidProject = true;
        }

        return isValidProject;
    }

    public static File[] prepareMultimediaFiles(Resources res, File sourceDir){
        // Returns only plain files directly inside the multimedia subdirectory and skips nested
        // directories. The result is null when that subdirectory does not exist.
        File srcMultimediaDir = new File(sourceDir, res.getString(R.string.multimedia_dir));
        File[] srcItemList =  srcMultimediaDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return !file.isDirectory();
            }
        });

        return srcItemList;
    }

    /**
     * Metoda przygotowuje listę plików istotnych dla projektu do spakowania.
     * Zwracana mapa podaje informację o pliku lub katalogu w systemie plików (key)
     * i o pliku lub katalogu, który ma znaleźć się w archiwum ZIP (value).
     * @param sourceDir ścieżka do katalogu źródłowego
     * @return lista plików istotnych dla projektu do spakowania.
     */
    public static LinkedHashMap<File, String> prepareListOfProjectFilesToZip(Resources res, File sourceDir){
        // LinkedHashMap keeps insertion order, so required files come first, then rasters, then
        // multimedia. Keys are files on disk, and values are the entry names inside the archive.
        LinkedHashMap<File, String> projectFiles = new LinkedHashMap<File, String>();
        List<ProjectFile> items = new ArrayList<ProjectFile>();
        items.addAll(Arrays.asList(getProjectFilesNames()));
        items.addAll(prepareRasterFiles(sourceDir));

        for (ProjectFile item : items) {
            // Required entries are added even if missing on disk; optional ones are added only
            // when they exist.
            if(item.isNecessary || new File(sourceDir, item.fileName).exists()){
                projectFiles.put(new File(sourceDir, item.fileName), item.fileName);
            }
        }

        File[] srcItemList = prepareMultimediaFiles(res, sourceDir);
        if(srcItemList != null && srcItemList.length > 0){
            File multimediaDir = new File(res.getString(R.string.multimedia_dir));
            for (File srcItem : srcItemList) {
                // getAbsolutePath resolves the relative multimedia path against the working
                // directory, and substring(1) drops its first character. With working directory /,
                // a file photo.jpg yields an entry name of the multimedia directory followed by
                // /photo.jpg, with no leading slash.
                String archiveName = new File(multimediaDir, srcItem.getName()).getAbsolutePath();
                projectFiles.put(srcItem, archiveName.substring(1, archiveName.length()));
            }
        }

        return projectFiles;
    }

    /*
     * Metoda wylicza ścieżki plików wchodzących w skład projektu.
     * @param res	app resources
     * @param sourceDir	id projektu do skopiowania (ścieżka projektu źródłowego)
     * @param newProjectDir ścieżka projektu docelowego
     * @param sourceItemsList lista istniejących plików (ścieżki plików źródłowych)
     * @param targetItemsList lista extraspolowanych plików (ścieżki plików docelowych)
     */
    public static void prepareListOfProjectFilesToCopy(Resources res, File sourceDir, File newProjectDir,
                                                       List<File> sourceItemsList, List<File> targetItemsList){

        // Appends to the caller's lists without clearing them and keeps the two in step, so each
        // source at index i pairs with the target at the same index.
        List<ProjectFile> items = new ArrayList<ProjectFile>();
        items.addAll(Arrays.asList(getProjectFilesNames()));
        items.addAll(prepareRasterFiles(sourceDir));


        for (ProjectFile item : items) {
            if(item.isNecessary || new File(sourceDir, item.fileName).exists()){
                sourceItemsList.add(new File(sourceDir, item.fileName));
                targetItemsList.add(new File(newProjectDir, item.fileName));
            }
        }

        File[] srcItemList = prepareMultimediaFiles(res, sourceDir);
        // Multimedia files keep their names and land in the same-named subdirectory of the new
        // project.
        File srcMultimediaDir = new File(newProjectDir, res.getString(R.string.multimedia_dir));
        if(srcItemList != null && srcItemList.length > 0){
            for (File projectFile : srcItemList) {
                sourceItemsList.add(projectFile);
                targetItemsList.add(new File(srcMultimediaDir, projectFile.getName()));
            }
        }
    }

    public static String prepareNewMapName(Resources res) {

        // With template text T, a project named exactly T counts as 1, a project T_n counts as
        // n+1, and the highest count wins; if nothing matches, T is returned unchanged. Example
        // with T and T_3 listed in that order: T sets the suffix to 1, T_3 gives 4, and the result
        // is T_4. A bare T listed after a numbered one instead adds one to the current suffix.
        String defaultName = res.getString(R.string.project_new_name_template);
        int suffix = 0;

        String regex = defaultName + "($|_[0-9]+)";
        RegexFileFilter filter = new RegexFileFilter(regex);

        File[] results = getProjectsDir().listFiles((FileFilter) filter);

        if ( results != null && results.length != 0) {
            for (File file : results) {
                String projectName = file.getName();
                if (projectName.matches(regex)) {
                    // Removes the template and its following underscore, leaving only the digits,
                    // or an empty string for the bare template name.
                    String suffixString = projectName.replaceAll(defaultName + "($|_)", "");
                    if (suffixString.length() > 0) {
                        try {
                            int processedSuffix = Integer.valueOf(suffixString) + 1;
                            if (processedSuffix > suffix) {
                                suffix = processedSuffix;
                            }
                        } catch (NumberFormatException e) {
                            // Reached when the remaining text is not a parsable int, such as
                            // digits beyond the int range; the name is then counted like a bare
                            // match.
                            suffix++;
                        }
                    } else {
                        suffix++;
                    }
                }
            }
        }
        return defaultName + (suffix != 0 ? "_" + String.valueOf(suffix) : "");
    }

    /*
     * Wewnętrzna klasa do przechowywania informacji o plikach lub katalogach
     * wchodzących w skład projektu.
     */
    private static class ProjectFile{

        /**
         * Path relative to the project directory, used both on disk and as the archive entry name.
         */
        public final String fileName;
        /**
         * Set from the constructor's isMandatory argument.
         */
        public final boolean isNecessary;

        public ProjectFile(String fileName, boolean isMandatory){
            this.fileName = fileName;
            this.isNecessary = isMandatory;
        }
    }
}
