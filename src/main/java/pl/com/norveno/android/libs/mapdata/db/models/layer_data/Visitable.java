/*
 * Declares accept, which hands an object to a LayerDataVisitor.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

public interface Visitable {
    void accept(LayerDataVisitor visitor);
}
