/*
 * Adapts the shared AMLDatabase singleton to the SketchDb interface. Every method except getDbPath
 * fetches AMLDatabase.getInstance() at call time and forwards its arguments unchanged. It returns
 * the result or lets dorvoza.Exception propagate. Nothing is cached here, so all returned SketchDb
 * objects see the same database state.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.delegates;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.data.GeneralFilter;
import pl.com.norveno.android.libs.commons.data.GeneralSort;
import pl.com.norveno.android.libs.forestinfo.sketches.db.SketchDb;
import pl.com.norveno.android.libs.forestinfo.sketches.models.ListItemSketch;

class MLasLiteSketchesDb {

	public MLasLiteSketchesDb() {
		super();
	}
	public SketchDb getSketchDb() {
		// A new anonymous instance is built per call, and it holds no fields of its own.
		return new SketchDb() {
			@Override
			public List<String> getSketcheAddressForest(Long sketchId) {
				return AMLDatabase.getInstance().getSketcheAddressForest(sketchId);
			}
			
			@Override
			public ArrayList<String> getAviableForestries() {
				return AMLDatabase.getInstance().getAviableForestries();
			}

			@Override
			public String[] getMinMaxDateOfSketches() {
				return AMLDatabase.getInstance().getMinMaxDateOfSketches();
			}

			@Override
			public ArrayList<String> getSketchesAuthors() {
				return AMLDatabase.getInstance().getSketchesAuthors();
			}

			@Override
			public ArrayList<String> getSketchesAddressForest(Integer inspectionId) {
				return AMLDatabase.getInstance().getSketchesAddressForest(inspectionId);
			}
			
			@Override
			public byte[] dumpSketchDocToFile(Long sketchId) throws dorvoza.Exception {
				return AMLDatabase.getInstance().dumpSketchDocToFile(sketchId);
			}
			@Override
			public List<ListItemSketch> getAllSketches(GeneralFilter filter,
					GeneralSort sort) {
				return AMLDatabase.getInstance().getAllSketches(filter, sort);
			}

			@Override
			public void attachDb(String sourcePath) throws dorvoza.Exception {
				// The attached database lives on the singleton, so every user of AMLDatabase sees
				// it until detachDb is called.
				AMLDatabase.getInstance().attach_other_db(sourcePath);
			}

			@Override
			public void detachDb() throws dorvoza.Exception {
				AMLDatabase.getInstance().detach_other_db();
			}

			@Override
			public String getDbPath() {
				// This is read from the static AMLDatabase.getDbPathDefault without touching the
				// singleton instance.
				return AMLDatabase.getDbPathDefault();
			}
		};
	}
}
