package pl.com.norveno.android.amldata.gotoobjects;

/**
 * Identifies a goto object by id and type together, since ids alone may repeat across type tables.
 */
public class MLasGotoObjectSelection {
    public final Integer id;
    public final MLasGotoObjectType type;

    public MLasGotoObjectSelection(Integer id, MLasGotoObjectType type) {
        this.id = id;
        this.type = type;
    }

    /**
     * hashCode is overridden to match, so hash-based collections treat equal selections as
     * duplicates. Null id or type throws.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null){
            return false;
        }
        if(obj instanceof MLasGotoObjectSelection){
            MLasGotoObjectSelection selectionObj = (MLasGotoObjectSelection)obj;
            return selectionObj.id.intValue() == this.id.intValue() && selectionObj.type.equals(this.type);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * this.id.intValue() + this.type.hashCode();
    }
}
