/*
 * Holds immutable survey metadata for one record: layer name, uuid, dates, user, survey method and
 * hash. The short constructor sets only the two identifying fields and leaves the rest null.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.util.Date;
import java.util.Objects;

public class SurveyMetaAttributes {

    public final Date createDate;
    public final Date modDate;
    public final String user;
    public final String surveyMethod;
    public final String hash;
    public final String layerName;
    public final String uuid;

    public SurveyMetaAttributes(String layerName, String uuid){
        this.layerName = layerName;
        this.uuid = uuid;
        createDate = null;
        modDate = null;
        user = null;
        surveyMethod = null;
        hash = null;
    }

    public SurveyMetaAttributes(String layerName, String uuid, Date createDate, Date modDate,
                                String user, String surveyMethod, String hash) {
        this.layerName = layerName;
        this.uuid = uuid;
        this.createDate = createDate;
        this.modDate = modDate;
        this.user = user;
        this.surveyMethod = surveyMethod;
        this.hash = hash;
    }

    /**
     * Identity rests only on layerName and uuid; dates, user, method and hash are ignored, so a
     * two-argument instance equals a full one for the same record. layerName and uuid must be
     * non-null, because equals calls methods on them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SurveyMetaAttributes that = (SurveyMetaAttributes) o;
        return layerName.equals(that.layerName) &&
                uuid.equals(that.uuid);
    }

    @Override
    public int hashCode() {

        return Objects.hash(layerName, uuid);
    }
}
