/*
 * Serializable holder for one layer's name, file, integer layerCRS, attribute list, access code,
 * sync range, vector counters and measure group, plus selection, deletion and creator flags. The
 * string constants are key names for these values, and ACCESS_CD_TYPE_A and ACCESS_CD_TYPE_O are
 * the two access code values declared here.
 */
package pl.com.norveno.android.libs.mlas.dialogs.dto;

import java.io.Serializable;
import java.util.List;

public class LayerDTO implements Serializable {

    public static final String LAYER_FILE_FIELD = "layerFile";
    public static final String LAYER_CRS_FIELD = "layerCRS";
    public static final String ATTRIBUTES_FIELD = "attributes";
    public static final String LAYER_NAME_FIELD = "layerName";

    public static final String CREATOR_FIELD = "creator";
    public static final String ACCESS_CD_FIELD = "accessCd";
    public static final String ACCESS_CD_TYPE_A = "A";
    public static final String ACCESS_CD_TYPE_O = "O";
    public static final String SYNC_FROM_FIELD = "syncFrom";
    public static final String SYNC_TO_FIELD = "syncTo";

    public static final String VECTORS_TO_DOWNLOAD_FIELD = "vectorsToDownload";
    public static final String VECTORS_DELETED_ON_SERVER_FIELD = "vectorsDeletedOnServer";
    public static final String MEASURE_GROUP_FIELD = "measureGroup";

    public boolean isSelected = false;
    public boolean toDelete = false;

    public String layerName;
    public String layerFile;
    public Integer layerCRS;
    public List<AttributeDTO> attribute;
    public String accessCd;
    public String syncFrom;
    public String syncTo;
    /**
     * Vector counters start at zero; monitoringsToSendCount has no initializer but, as an int
     * field, is zero too.
     */
    public int vectorsToSend = 0;
    public int vectorsToDownload = 0;
    public int vectorsDeletedOnServer = 0;
    public int monitoringsToSendCount;
    public String measureGroup;

    public boolean isCreator = false;
}
