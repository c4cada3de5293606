/*
 * Runs as a standalone program that writes an ORMLite table configuration text file named
 * ormlite_config.txt for the database entity classes listed below. The inherited writeConfigFile
 * helper reads the ORMLite annotations of each listed class and writes the result; this class adds
 * nothing else.
 */
package pl.com.norveno.android.libs.mapdata.db.utils;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;

public class DaoTextFileGenerator extends OrmLiteConfigUtil {

	/**
	 * Every model whose table config should appear in the generated file must be listed here; a
	 * class left out gets no entry in the output.
	 */
	@SuppressWarnings("unchecked")
	private static final Class<?>[] classes = {
			Map.class, MapLayer.class, Layer.class, LayerRaster.class, LayerTms.class,
			LayerWms.class, LayerWmts.class, LayerVector.class,
			LayerVectorAttribute.class, LayerVectorAttributeDict.class,
			Style.class,
			DefaultStyle.class,
			WmsServer.class, WmsServerLayer.class, WmsServerCrs.class
	 };

	/**
	 * Takes no arguments; args is ignored.
	 */
	public static void main(String[] args) throws Exception {
		writeConfigFile("ormlite_config.txt", classes);
	}
}
