/*
 * Read-only style panel for vector layers whose style cannot be edited here. It shows the rule's
 * geometry symbol over a backdrop of cached map tiles, together with the layer and style names.
 * prepareStyledRule returns null and hasPreparedStyledRule returns false, so this view yields no
 * edited rule.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.views.StyleGeometryPreview;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

public class LayerStyleUnsupportedLayout extends StylerView {

    /**
     * Puts the cached center tile into backdropCenter and the tile one column to its left into
     * backdropLeft. A tile missing from the cache leaves its ImageView unchanged.
     */
    private void setMapBackdrop(ImageView backdropLeft, ImageView backdropCenter) {

        // add map backdrop
        MapComponent mapComponent = MapComponent.getInstance();
        // Without an initialized map there is no center tile to look up, so both backdrops stay
        // empty.
        if (mapComponent == null || !mapComponent.isInitialized()) {
            return;
        }

        TileUrl center = mapComponent.getMapViewSettings().getCenterTile();
        BitmapLruCache.CachedBitmap cachedTileBitmap = BitmapLruCache
                .getInstance().get(center);

        if (cachedTileBitmap != null) {
            backdropCenter.setImageBitmap(cachedTileBitmap.getBitmap());
            // Each cache entry taken with get is released once its bitmap has been handed to the
            // view.
            cachedTileBitmap.release();
        }
        center = new TileUrl(center.getZoom(), center.getTileX() - 1,
                center.getTileY());
        cachedTileBitmap = BitmapLruCache.getInstance().get(center);

        if (cachedTileBitmap != null) {
            backdropLeft.setImageBitmap(cachedTileBitmap.getBitmap());
            cachedTileBitmap.release();
        }
    }

    public LayerStyleUnsupportedLayout(Context context, LayerVector.LayerVectorType type, Rule rule, String layerName, String styleName) {
        super(context);

        inflate(context, R.layout.layer_style_unsupported, this);

        setMapBackdrop((ImageView) findViewById(R.id.map_backdrop1), (ImageView) findViewById(R.id.map_backdrop2));

        ((StyleGeometryPreview)findViewById(R.id.geometry_symbol_preview)).setPreview(type, rule);

        // Always shown as a default style here, so the label reads the default-style text, a
        // comma, then styleName.
        setStyleName(styleName, true);
        setLayerName(layerName);
    }

    public void setStyleName(String styleName, boolean isDefault) {
        // For a user style the name is dropped and only the user-style label is shown.
        String label = isDefault ? getContext().getString(R.string.style_type_default) + ", " + styleName
                                 : getContext().getString(R.string.style_type_user);
        ((TextView)findViewById(R.id.label_layer_style)).setText(label);
    }

    public void setLayerName(String layerName) {
        ((TextView)findViewById(R.id.label_layer_name)).setText(layerName);
    }

    @Override
    public boolean hasPreparedStyledRule() {
        // False, matching the null that prepareStyledRule returns.
        return false;
    }

    @Override
    public ArrayList<Rule> prepareStyledRule() {
        return null;
    }

    /**
     * No-op: the panel has no symbolizer adapter.
     */
    @Override
    public void updateAdapter(Context context, ArrayList<BaseSymbolizer> data, int mColumnIndex) {}
}
