package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import dorvoza.Database;

/**
 * Abstract class of map data database converters. In addition to the sql
 * converter read from the converter file it allows to call the method for a
 * more advanced converter ({@link #advancedConverter(Database)}).
 */
public abstract class DataDbConverter {
	/**
	 * Returns the input stream of the sql file with the converter for the
	 * specified versions.
	 * 
	 * @param assets
	 *            - the {@link AssetManager} used to open the converter file.
	 *            For example if you put the converter in the
	 *            assets/sql/one_2_two_converter.txt it might be opened by
	 * 
	 *            <pre>
	 * <code>assetManager.open("sql/one_2_two_converter.txt")</code>
	 * </pre>
	 * 
	 * @return - stream of the file that contains the sql code for the
	 *         converter.
	 */
	public abstract InputStream getConverterFileStream(AssetManager assets) throws IOException;

	/**
	 * Implementation of this method should include the part of the converter
	 * that is simpler to do in code than in the sql file.
	 */
	public abstract void advancedConverter(Database db);

	/**
	 * Method used to match the entity converter with the actual database
	 * version and new map data version
	 */
	public abstract boolean matches(int currentDbVersion, int newLibVersion);
}
