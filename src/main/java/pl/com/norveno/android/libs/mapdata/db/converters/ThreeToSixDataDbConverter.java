package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import dorvoza.Database;

/**
 * Converting tool from standard 3 version of map data format to 6 version of map
 * data files format
 * 
 * 
 */
public class ThreeToSixDataDbConverter extends DataDbConverter {

	/**
	 * Asset path opened through AssetManager, relative to the assets folder.
	 */
	private static final String CONVERTER_FILE = "sql/3to6converter.sql";

	@Override
	public void advancedConverter(Database db) {
		/* empty because all is in sql file */
	}

	@Override
	public InputStream getConverterFileStream(AssetManager assets) throws IOException {
		return assets.open(CONVERTER_FILE);
	}

	@Override
	public boolean matches(int currentDbVersion, int newLibVersion) {
		// Matches every version below 6, including files already raised to 3.
		return currentDbVersion < 6;
	}

}
