/*
 * Broadcast action names for goto points, all built on the "goto:" prefix, together with the
 * intent extra keys that carry a point id and an object's type, table and pkuid.
 */
package pl.com.norveno.android.mapview.commons;

public class GotoObjectEvents {
    public final static String GOTO_PREFIX = "goto:";
    public final static String SHOW_GOTO_LIST_DIALOG = GOTO_PREFIX + "showGotoListDialog";
    public final static String SHOW_EDIT_DIALOG = GOTO_PREFIX + "showEditDialog";
    public final static String SHOW_REMOVE_DIALOG = GOTO_PREFIX + "showRemoveDialog";
    public final static String ACTION_CENTER_TO_POINT = GOTO_PREFIX + "centerToPoint";
    public final static String REFRESH_GOTO_LIST = GOTO_PREFIX + "refreshGotoList";
    public final static String SHOW_GOTO_DIRECTIONS = GOTO_PREFIX + "showGotoDirections";

    /**
     * Extra keys carried by the actions above, not action names themselves.
     */
    public final static String POINT_ID_PARAM = "pointId";
    public final static String OBJECT_TYPE_PARAM = "objectType";
    public final static String OBJECT_TABLE_PARAM = "objectTable";
    public final static String OBECT_PKUID_PARAM = "objectPkuid";
}
