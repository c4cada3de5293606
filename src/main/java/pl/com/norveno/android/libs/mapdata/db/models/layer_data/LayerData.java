/*
 * Abstract ORMLite base for the data rows of each layer kind. It supplies the generated integer
 * id, the step that links a saved data row to a new Layer row, and the visitor hook. A subclass
 * reports its kind through getLayerType, which becomes the Layer's type string. Callers must
 * insert the data row first so its id is nonzero, then call createCorespondingLayer. The shorter
 * overloads pass a null custom name and an alterable value of 1.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;

public abstract class LayerData implements IdentifiableDbObject<Integer>, Visitable {

    public static final String ID = "id";

    /**
     * Database-generated key, though allowGeneratedIdInsert lets a caller store an explicit id
     * instead. It stays 0 until the row is created, and createCorespondingLayer relies on that.
     */
    @DatabaseField(columnName = ID, generatedId = true, allowGeneratedIdInsert = true, canBeNull = false)
    private int id;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public abstract Layer.LayerType getLayerType();

    public Layer createCorespondingLayer(MetaDatabaseHelper houseKeeper, String displayName) throws SQLException {
        return createCorespondingLayer(houseKeeper, displayName, null);
    }

    public Layer createCorespondingLayer(MetaDatabaseHelper houseKeeper, String displayName, String customName) throws SQLException {
        return createCorespondingLayer(houseKeeper, displayName, customName, 1);
    }

    /**
     * Builds and inserts a Layer that points at this data row. The custom name wins over the
     * display name when it is not null: ("Roads", null) names the layer Roads, while ("Roads", "My
     * roads") names it My roads.
     */
    public Layer createCorespondingLayer(MetaDatabaseHelper houseKeeper, String displayName, String customName, int alterable) throws SQLException {
        // An id of 0 means this row has not been inserted yet, so the new Layer would reference no
        // data row.
        if (this.id == 0) {
            throw new IllegalStateException("Cannot create main layer before creating current layer");
        }
        Layer layer = new Layer();
        layer.setType(getLayerType().toString());
        layer.setData(this);
        layer.setName(customName != null ? customName : displayName);
        layer.setAlterable(alterable);
        houseKeeper.getDaoFor(Layer.class).create(layer);
        return layer;
    }

    /**
     * Does nothing by default, so every visitor skips a subclass that does not override it.
     */
    @Override
    public void accept(LayerDataVisitor visitor) {
    }
}
