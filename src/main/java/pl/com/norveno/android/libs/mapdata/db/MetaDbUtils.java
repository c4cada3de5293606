/*
 * Holds one process-wide listener that MetaDatabaseHelper calls after copying the meta database
 * from assets, and maps model classes to the name of their identifying column. The listener is
 * written in initInstance and read in onMetaDbCreatedFromAssets under the same class lock, so
 * registration and notification do not interleave.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;

public class MetaDbUtils {

	/**
	 * Callback for work that must follow a fresh copy of the bundled meta database; it receives
	 * the context used for the copy.
	 */
	public interface OnMetaDbCreatedFromAssetsListener {
		void createFromAssets(Context context);
	}

	private static OnMetaDbCreatedFromAssetsListener listener;

	/**
	 * Replaces any earlier listener, and passing null turns notification off.
	 */
	public static synchronized void initInstance(OnMetaDbCreatedFromAssetsListener listener) {
		MetaDbUtils.listener = listener;
	}

	public static synchronized void onMetaDbCreatedFromAssets(Context context) {
		// With no listener registered, the call does nothing.
		if(listener != null) {
			listener.createFromAssets(context);
		}
	}

	/**
	 * Uses equals on the class, so only exact matches count, and a subclass that is not listed
	 * gets null even if its parent is. Callers must handle null for any class not in the list.
	 */
	public static String getIdFieldNameFor(Class<? extends IdentifiableDbObject<?>> clazz) {
		if(Map.class.equals(clazz)) {
			return "id";
		} else if(MapLayer.class.equals(clazz)) {
			return "id";
		} else if(Style.class.equals(clazz)) {
			return "id";
		} else if(StyleResource.class.equals(clazz)) {
			// StyleResource is the only listed model keyed by name, the same column
			// StyleResourcesReader queries on; every other listed class returns id.
			return "name";
		} else if(WmsServer.class.equals(clazz)) {
			return "id";
		} else if(WmsServerCrs.class.equals(clazz)) {
			return "id";
		} else if(WmsServerLayer.class.equals(clazz)) {
			return "id";
		} else if(LayerData.class.equals(clazz)) {
			return "id";
		} else if(LayerVectorAttribute.class.equals(clazz)) {
			return "id";
		}else if(LayerVectorAttributeDict.class.equals(clazz)) {
			return "id";
		}else if(Layer.class.equals(clazz)) {
			return "id";
		} else if(LayerVector.class.equals(clazz)) {
			return "id";
		} else if(LayerWms.class.equals(clazz)) {
			return "id";
		} else if(LayerTms.class.equals(clazz)) {
			return "id";
		} else if(LayerRaster.class.equals(clazz)) {
			return "id";
		}
		return null;
	}

}
