/*
 * Mirrors the server's attachment record as a Jackson-mapped bean and can also be built from a
 * local file, so local and server attachments share one type. Identity rests only on the four path
 * keys, so the id, media type, date and upload flag never affect equals, hashCode or set
 * membership. deleteAfterUpload is local-only state kept out of JSON.
 */
package pl.com.norveno.android.services.webgis.multimedia.model;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One attachment of a survey: the file {@code filename} of column {@code columnName} of the object
 * {@code objectId} of table {@code tableName}. Two attachments are the same file when these four match;
 * the server's id, media type and dates don't take part.
 */
public class AttachmentResponse {
    private Integer id;
    private String tableName;
    private String columnName;
    private String objectId;
    private String filename;
    private String mediaType;
    private String createdDate;
    /**
     * Nullable Boolean; null means not set and reads as false.
     */
    @JsonIgnore
    private Boolean deleteAfterUpload;

    public AttachmentResponse() {
    }

    public AttachmentResponse(String tableName, String columnName, String objectId, String filename) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.objectId = objectId;
        this.filename = filename;
    }

    /**
     * A local multimedia file, stored as &lt;base&gt;/table/column/objectId/filename.
     */
    public static AttachmentResponse convertFile(File file) {
        // Walks up three directory levels. For base/roads/photo/17/a.jpg this gives table roads,
        // column photo, object 17 and file a.jpg.
        File objectDir = file.getParentFile();
        File columnDir = objectDir.getParentFile();
        File tableDir = columnDir.getParentFile();
        AttachmentResponse attachment = new AttachmentResponse(tableDir.getName(), columnDir.getName(),
                objectDir.getName(), file.getName());
        // Stamped from the file's modification time in the device's time zone; Locale.US keeps the
        // digits ASCII. A missing file has lastModified 0, which gives the epoch.
        attachment.setCreatedDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(file.lastModified())));
        return attachment;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    @JsonIgnore
    public boolean isDeleteAfterUpload() {
        // Null and false both read as false.
        return Boolean.TRUE.equals(deleteAfterUpload);
    }

    @JsonIgnore
    public void setDeleteAfterUpload(Boolean deleteAfterUpload) {
        this.deleteAfterUpload = deleteAfterUpload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AttachmentResponse)) return false;
        AttachmentResponse that = (AttachmentResponse) o;
        // Null fields compare equal to null, so two records missing the same keys still match.
        return Objects.equals(tableName, that.tableName) && Objects.equals(columnName, that.columnName)
                && Objects.equals(objectId, that.objectId) && Objects.equals(filename, that.filename);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, keeping hash-based collections consistent.
        return Objects.hash(tableName, columnName, objectId, filename);
    }

    @Override
    public String toString() {
        // Leaves out the created date and the upload flag.
        return "AttachmentResponse{id=" + id + ", tableName='" + tableName + "', columnName='" + columnName
                + "', objectId='" + objectId + "', filename='" + filename + "', mediaType='" + mediaType + "'}";
    }
}
