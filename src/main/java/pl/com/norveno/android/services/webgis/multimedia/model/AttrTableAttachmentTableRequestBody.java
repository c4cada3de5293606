/*
 * Serialisable holder for one table name, fixed at construction with no setter.
 */
package pl.com.norveno.android.services.webgis.multimedia.model;

/**
 * Body of the request for the attachment list of one attribute table.
 */
public class AttrTableAttachmentTableRequestBody {
    private String tableName;

    public AttrTableAttachmentTableRequestBody(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
