/*
 * Holds one monitoring row: its table, guid and parent guid, the add and modification dates
 * compared during sync, and the column values to write. Attributes are kept twice: every column
 * for inserts, and a copy without the four meta columns for updates. Equality uses only table name
 * and guid.
 */
package pl.com.norveno.android.libs.mapdata.dataimport.surveyimport;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveySyncHelper;

public class MonitoringObservation {
    static final String PARENT_GUID = "parent_guid";
    static final String GUID = "guid";
    static final String ADD_DATE = "add_date";
    static final String MOD_DATE = "mod_date";

    /**
     * Every column value passed to addAttributes, meta columns included; used to build INSERT
     * statements.
     */
    private Map<String, Object> attributes = new HashMap<>();
    /**
     * Same entries minus parent_guid, guid, add_date and mod_date; used for UPDATE, which sets
     * mod_date on its own.
     */
    private Map<String, Object> attributesWithoutMeta = new HashMap<>();
    public final String tableName;
    public final String parentGuid;
    public final String guid;
    public Date addDate;
    public Date modDate;

    public MonitoringObservation(String tableName, String guid) {
        this.tableName = tableName;
        this.parentGuid = getParentGuid();
        this.guid = guid;
    }


    public MonitoringObservation(String tableName, String parentGuid, String guid, String addDate, String modDate) {
        this.tableName = tableName;
        this.parentGuid = parentGuid;
        this.guid = guid;
        // If either date fails to parse, both are cleared, so a bad add_date also drops a valid
        // modDate and the sync then treats the modification date as unknown.
        try {
            this.addDate = SurveySyncHelper.parseDate(addDate);
            // A null or empty modification date stays null instead of being parsed.
            this.modDate = StringUtils.isNullOrEmpty(modDate) ? null : SurveySyncHelper.parseDate(modDate);
        } catch (ParseException e) {
            e.printStackTrace();
            this.addDate = null;
            this.modDate = null;
        }
    }

    public MonitoringObservation(String tableName, String parentGuid, String guid, Date addDate, Date modDate) {
        this.tableName = tableName;
        this.parentGuid = parentGuid;
        this.modDate = modDate;
        this.addDate = addDate;
        this.guid = guid;
    }

    /**
     * Later calls add to the maps and overwrite entries with the same key; meta columns are
     * removed again after each merge.
     */
    public void addAttributes(Map<String, Object> attributes) {
        this.attributes.putAll(attributes);
        this.attributesWithoutMeta.putAll(attributes);
        this.attributesWithoutMeta.remove(MonitoringObservation.PARENT_GUID);
        this.attributesWithoutMeta.remove(MonitoringObservation.GUID);
        this.attributesWithoutMeta.remove(MonitoringObservation.ADD_DATE);
        this.attributesWithoutMeta.remove(MonitoringObservation.MOD_DATE);
    }

    /**
     * Returns the live map, so changes made by the caller show up in this object.
     */
    public Map<String, Object> getAllAttributes() {
        return attributes;
    }

    public Map<String, Object> getAttributesWithoutMetaColumns() {
        return attributesWithoutMeta;
    }

    public String getParentGuid() {
        return parentGuid;
    }

    public Date getModDate() {
        return modDate;
    }

    public Date getAddDate() {
        return addDate;
    }

    public String getGuid() {
        return guid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MonitoringObservation that = (MonitoringObservation) o;
        // parentGuid and dates are not compared, so the same guid under two parents counts as
        // equal; hashCode uses the same two fields to stay consistent.
        return tableName.equals(that.tableName) && guid.equals(that.guid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, guid);
    }
}
