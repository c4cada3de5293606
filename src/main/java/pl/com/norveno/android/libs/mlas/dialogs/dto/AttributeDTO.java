/*
 * Serializable holder describing one attribute field by name, type and length, with string key
 * constants for those three fields.
 */
package pl.com.norveno.android.libs.mlas.dialogs.dto;

import java.io.Serializable;

public class AttributeDTO implements Serializable {

    public static final String FIELD_LENGTH_FIELD = "fieldLength";
    public static final String FIELD_NAME_FIELD = "fieldName";
    public static final String FIELD_TYPE_FIELD = "fieldType";

    public int fieldLength;
    public String fieldName;
    public String fieldType;
}
