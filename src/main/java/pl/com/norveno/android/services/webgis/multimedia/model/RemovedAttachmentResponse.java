/*
 * Holds the four path keys of an attachment the server reports as removed, with equality and
 * hashing on those keys. Because equals only accepts its own type, createGeneralAttachment copies
 * the keys into an AttachmentResponse, which then equals any AttachmentResponse for the same file.
 */
package pl.com.norveno.android.services.webgis.multimedia.model;

import java.util.Objects;

/**
 * An attachment that was removed on the server; its local copy is to be removed too and it is not
 * to be uploaded again.
 */
public class RemovedAttachmentResponse {
    private String tableName;
    private String columnName;
    private String objectId;
    private String filename;

    public RemovedAttachmentResponse() {
    }

    /**
     * The result has no id, media type or date; only the keys are copied.
     */
    public static AttachmentResponse createGeneralAttachment(RemovedAttachmentResponse removed) {
        return new AttachmentResponse(removed.getTableName(), removed.getColumnName(), removed.getObjectId(), removed.getFilename());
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RemovedAttachmentResponse)) return false;
        RemovedAttachmentResponse that = (RemovedAttachmentResponse) o;
        // Same field-by-field rule as AttachmentResponse, with nulls matching nulls.
        return Objects.equals(tableName, that.tableName) && Objects.equals(columnName, that.columnName)
                && Objects.equals(objectId, that.objectId) && Objects.equals(filename, that.filename);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares.
        return Objects.hash(tableName, columnName, objectId, filename);
    }
}
