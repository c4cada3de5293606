/*
 * Upgrades a meta database older than version 21 by running SQL scripts stored as raw resources
 * and moving each WMS or raster map layer's opacity into a style of its own. convert first ends
 * the transaction that is open on entry, then runs the upgrade steps one after another, and begins
 * a new transaction before returning. The steps run in this order: the main script, the two
 * default styles, the per-layer styles, and last the opacity-column script. Each layer style is an
 * SLD XML template with its opacity written in, stored as a new style row and linked to the map
 * layer.
 */
package pl.com.norveno.android.libs.mlasextension.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mlasextension.R;

public class TwentyToTwentyOneMetaConverter extends MetaDbConverter {

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		// Matches every old version below 21, whatever the new version is, so a database several
		// versions behind also passes through this step.
		return oldVersion < 21;
	}

	@Override
	public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File oldVersionDbFile, Context context) throws SQLException {
		try {
			// Commits and closes the transaction open on entry, so each statement below commits on
			// its own rather than inside it.
			db.setTransactionSuccessful();
			db.endTransaction();

			SQLRawResourcesTextReader reader = new SQLRawResourcesTextReader(context.getResources(), "UTF-8");
			// Each string read from the script is run as one statement, with its line breaks
			// turned into spaces.
			for (String st : reader.readLines(R.raw.metabase_twenty_to_twentyone))
				db.execSQL(st.replace("\n", " "));

			// A default style is inserted, with opacity 1.0, only when default_style has no row
			// with that name.
			addDefaultStyleIfNotExist(db, context, "default_raster", R.raw.metabase_twenty_to_twentyone_1, R.raw.default_raster_style);
			addDefaultStyleIfNotExist(db, context, "default_wms", R.raw.metabase_twenty_to_twentyone_2, R.raw.default_wms_style);
			// The layer list is read before any new style is linked, so it holds only layers that
			// had no style at the start of this step.
			updateMapLayersToSldStyle(db,context,getMapLayersToUpdate(db));
			// Runs last, after every layer's opacity has been read and written into its style.
			deleteOpacityColumn(db, context);

			// Opens a transaction again, so one is still open when convert returns, as it was on
			// entry.
			db.beginTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void deleteOpacityColumn(SQLiteDatabase db, Context context) {
		SQLRawResourcesTextReader reader = new SQLRawResourcesTextReader(context.getResources(), "UTF-8");
		for (String st : reader.readLines(R.raw.metabase_twenty_to_twentyone_3))
			db.execSQL(st.replace("\n", " "));
	}

	private void updateMapLayersToSldStyle(SQLiteDatabase db, Context context, List<ToUpdateMapLayer> layersToUpdate) {
		for (ToUpdateMapLayer layer : layersToUpdate) {
			// The query only returns these three types, so no other case can arise here.
			switch (layer.type) {
				case "WMS":
					updateMapLayerStyle(db, context, R.raw.default_wms_style, layer);
					break;
				case "RASTER":
				case "GP_RASTER":
					updateMapLayerStyle(db, context, R.raw.default_raster_style, layer);
					break;
			}
		}
	}

	private void updateMapLayerStyle(SQLiteDatabase db, Context context, Integer styleResId, ToUpdateMapLayer layer) {
		// Turns the stored percentage into a fraction with at most two decimals, for example 75
		// becomes "0.75", 5 becomes "0.05" and 100 becomes "1"; the replace swaps a locale's
		// decimal comma for a point.
		String sldOpacityValue = (new DecimalFormat("#.##").format(layer.opacity / 100.0F)).replace(",", ".");
		String sldXml = prepareSld(context, styleResId, sldOpacityValue);
		// Each layer gets its own new style row, named after its layer.
		db.execSQL("INSERT INTO style(name, sld_xml) VALUES (?,?)", new String[]{layer.name, sldXml});

		Integer styleId = null;
		Cursor c = null;
		try {
			// The new style's id is taken as the largest id in style, which relies on the row just
			// inserted having the highest id.
			c = db.rawQuery("SELECT MAX(id) as maxid FROM style", null);
			if (c.moveToNext()) {
				styleId = c.getInt(c.getColumnIndex("maxid"));
			}
		} finally {
			if (c != null)
				c.close();
		}

		// styleId is only null if the MAX query returns no row; in that case the map layer keeps a
		// null style_id.
		if (styleId != null) {
			db.execSQL("UPDATE map_layer SET style_id = ? WHERE id = ?", new Object[]{styleId, layer.id});
		}
	}

	private List<ToUpdateMapLayer> getMapLayersToUpdate(SQLiteDatabase db){
		List<ToUpdateMapLayer> toUpdateMapLayers = new ArrayList();
		Cursor c = null;
		try {
			// Selects only map layers that have no style yet and whose layer type is WMS,
			// GP_RASTER or RASTER, along with the layer's name for naming the new style.
			c = db.rawQuery("SELECT ml.id, ml.opacity, l.type, l.name " +
					"FROM map_layer ml JOIN layer l ON ml.layer_id = l.id " +
					"WHERE ml.style_id IS NULL AND l.type IN (?,?,?)", new String[] {"WMS", "GP_RASTER", "RASTER"});
			while (c.moveToNext()) {
				toUpdateMapLayers.add(new ToUpdateMapLayer(
						c.getInt(c.getColumnIndex("id")),
						c.getString(c.getColumnIndex("type")),
						c.getString(c.getColumnIndex("name")),
						c.getInt(c.getColumnIndex("opacity"))
				));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return toUpdateMapLayers;
	}

	private void addDefaultStyleIfNotExist(SQLiteDatabase db, Context context, String styleName, int rawResId, int sldXmlResId) {
		Integer styleId = getDefaultStyleId(db,styleName);
		if (styleId == null) {
			executeFromRes(db, context, rawResId, sldXmlResId, "1.0");
		}
	}

	/**
	 * Builds the SLD once for each statement and binds it as that statement's only argument, so
	 * every statement in the script takes exactly one value.
	 */
	private void executeFromRes(SQLiteDatabase db, Context context, int sqlFromRawId, int sldXmlResId, String opacity) {
		SQLRawResourcesTextReader reader = new SQLRawResourcesTextReader(context.getResources(), "UTF-8");
		for (String st : reader.readLines(sqlFromRawId)) {
			db.execSQL(st.replace("\n", " "), new String[]{prepareSld(context, sldXmlResId, opacity)});
		}
	}

	private String prepareSld(Context context, int sldXmlResId, String opacity) {
		// Fills every {opacityValue} placeholder in the template with the given text.
		return new SQLRawResourcesTextReader(context.getResources(), "UTF-8").readText(sldXmlResId).replace("{opacityValue}", opacity);
	}

	/**
	 * Returns the id of the last matching row, or null when no default style has that name.
	 */
	private Integer getDefaultStyleId(SQLiteDatabase db, String styleName) {
		Integer styleId = null;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT id FROM default_style WHERE name = ?", new String[]{styleName});
			while (c.moveToNext()) {
				styleId = c.getInt(c.getColumnIndex("id"));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return styleId;
	}

	/**
	 * Holds the values of one map layer row that updateMapLayersToSldStyle needs; opacity is the
	 * stored value before it is divided by 100.
	 */
	private static class ToUpdateMapLayer{
		public final int id;
		public final String type;
		public final String name;
		public final int opacity;

		public ToUpdateMapLayer(int id, String type, String name, int opacity) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.opacity = opacity;
		}
	}

}
