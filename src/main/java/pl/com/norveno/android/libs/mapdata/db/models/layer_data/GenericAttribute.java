/*
 * Read-only contract for attribute metadata, implemented by LayerVectorAttribute: column name,
 * type as text and as LayerVectorAttributeType, name, length, and visible and required flags.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

public interface GenericAttribute {
    String getColumnName();

    String getType();

    LayerVectorAttributeType getTypeEnum();

    String getName();

    int getLength();

    boolean isVisible();

    boolean isRequired();
}
