/*
 * Declares the operations on a sketch database: attaching and detaching a database file, listing
 * sketches under a filter and sort, listing distinct forestry, address and author values, reading
 * one sketch's addresses and document bytes, the date range of sketches and the database path.
 */
package pl.com.norveno.android.libs.forestinfo.sketches.db;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.data.GeneralFilter;
import pl.com.norveno.android.libs.commons.data.GeneralSort;
import pl.com.norveno.android.libs.forestinfo.sketches.models.ListItemSketch;

public interface SketchDb {
	/**
	 * Like detachDb and dumpSketchDocToFile, declares the checked dorvoza exception, so callers
	 * must handle it.
	 */
	void attachDb(String attachDbPath) throws dorvoza.Exception;

	void detachDb() throws dorvoza.Exception;

	List<ListItemSketch> getAllSketches(final GeneralFilter filter, final GeneralSort sort);

	ArrayList<String> getAviableForestries();

	ArrayList<String> getSketchesAddressForest(Integer typeTreatment);

	ArrayList<String> getSketchesAuthors();

	List<String> getSketcheAddressForest(Long forestSketchId);

	/**
	 * Returns the stored document bytes for one sketch; the checked exception comes from the
	 * underlying dorvoza layer.
	 */
	byte[] dumpSketchDocToFile(Long forestSketchId) throws dorvoza.Exception;

	String[] getMinMaxDateOfSketches();

	String getDbPath();
}
