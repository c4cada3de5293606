/*
 * Keeps two lists of multimedia file references gathered while a survey is edited: one for files
 * marked removed and one for files newly added. Both lists are carried across Activity recreation
 * through a Bundle. The caller deletes either list on demand. Each reference is passed to
 * MultimediaRemover.removeParticularFile and the list is then cleared, so a repeated call does
 * nothing. Per-attribute queries look only at the removed list and match column names ignoring
 * case. onRestoreState replaces both lists, so it must run before new entries are recorded.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;

public class SurveyMultimediaRemover {
    /**
     * Bundle keys; saving and restoring must use the same ones.
     */
    private static final String SURVEY_ADDED_MULTIMEDIA = "surveyAddedMultimedia";
    private static final String SURVEY_REMOVED_MULTIMEDIA = "surveyRemovedMultimedia";

    private ArrayList<FileToRemove> removedMultimedia = new ArrayList<>();
    private ArrayList<FileToRemove> addedMultimedia = new ArrayList<>();

    /**
     * A null Bundle or a missing key resets that list to empty, so restoring without saved state
     * drops anything recorded earlier.
     */
    public void onRestoreState(final Bundle savedInstanceState){
        if(savedInstanceState != null && savedInstanceState.containsKey(SURVEY_REMOVED_MULTIMEDIA)){
            removedMultimedia = savedInstanceState.getParcelableArrayList(SURVEY_REMOVED_MULTIMEDIA);
        }else{
            removedMultimedia = new ArrayList<>();
        }

        if(savedInstanceState != null && savedInstanceState.containsKey(SURVEY_ADDED_MULTIMEDIA)){
            addedMultimedia = savedInstanceState.getParcelableArrayList(SURVEY_ADDED_MULTIMEDIA);
        }else{
            addedMultimedia = new ArrayList<>();
        }
    }

    /**
     * Both lists are stored as parcelables, and each FileToRemove writes only its four strings.
     */
    public void onSaveInstanceState(final Bundle outState){
        outState.putParcelableArrayList(SURVEY_REMOVED_MULTIMEDIA, removedMultimedia);
        outState.putParcelableArrayList(SURVEY_ADDED_MULTIMEDIA, addedMultimedia);
    }

    public void addRemovedFile(final String tableName, final String columnName, final String uuid, final String fileName) {
        removedMultimedia.add(new FileToRemove(tableName, columnName, uuid, fileName));
    }

    /**
     * Added files reuse FileToRemove records, so removeAddedFiles can delete them the same way as
     * removed ones.
     */
    public void addAddedFile(final String tableName, final String columnName, final String uuid, final String fileName) {
        addedMultimedia.add(new FileToRemove(tableName, columnName, uuid, fileName));
    }

    /**
     * Counts removed entries whose column matches, ignoring case. For example, entries for PHOTO,
     * photo and DOC counted against "Photo" give 2. Added files are not counted.
     */
    public int getNumberOfRemovedFilesForAttribute(final String columnName) {
        int j = 0;
        for (FileToRemove fileToRemove : removedMultimedia) {
            if (fileToRemove.columnName.equalsIgnoreCase(columnName))
                ++j;
        }
        return j;
    }

    public void removeRemovedFiles() {
        removeFiles(removedMultimedia);
    }

    public void removeAddedFiles() {
        removeFiles(addedMultimedia);

    }

    /**
     * Null or empty input does nothing. Clearing after the loop means the same files are not
     * deleted twice. If a deletion throws, the list is not cleared.
     */
    private void removeFiles(ArrayList<FileToRemove> filesToRemove) {
        if (filesToRemove != null && filesToRemove.size() > 0) {
            for (FileToRemove fileToRemove : filesToRemove) {
                MultimediaRemover.removeParticularFile(fileToRemove.tableName, fileToRemove.columnName, fileToRemove.uuid, fileToRemove.fileName);
            }
            filesToRemove.clear();
        }
    }

    /**
     * Returns only file names, in insertion order, using the same case-insensitive match as the
     * counter.
     */
    public List<String> getRemovedFilesForAttribute(final String columnName) {
        List<String> removedFiles = new ArrayList<>();
        for (FileToRemove fileToRemove : removedMultimedia) {
            if (fileToRemove.columnName.equalsIgnoreCase(columnName))
                removedFiles.add(fileToRemove.fileName);
        }
        return removedFiles;
    }

    /**
     * A reference to one stored file. The File object itself is not parceled and is rebuilt lazily
     * after a restore.
     */
    private static class FileToRemove implements Parcelable {
        public final String tableName;
        public final String columnName;
        public final String uuid;
        public final String fileName;

        private File file;

        public File getFile() {
            // Built on first use from the survey multimedia directory for table, column and uuid
            // plus the file name, then cached.
            if (file == null) {
                file = new File(MultimediaStorage.getInstance().getMultimediaDirForSurvey(tableName, columnName, uuid),
                        fileName);
            }
            return file;

        }
        public FileToRemove(String tableName, String columnName, String uuid, String fileName) {
            this.tableName = tableName;
            this.columnName = columnName;
            this.uuid = uuid;
            this.fileName = fileName;
        }

        /**
         * Reads the four strings in the same order writeToParcel writes them.
         */
        protected FileToRemove(Parcel in) {
            tableName = in.readString();
            columnName = in.readString();
            uuid = in.readString();
            fileName = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(tableName);
            dest.writeString(columnName);
            dest.writeString(uuid);
            dest.writeString(fileName);
        }

        public static final Creator<FileToRemove> CREATOR = new Creator<FileToRemove>() {
            @Override
            public FileToRemove createFromParcel(Parcel in) {
                return new FileToRemove(in);
            }

            @Override
            public FileToRemove[] newArray(int size) {
                return new FileToRemove[size];
            }
        };
    }
}
