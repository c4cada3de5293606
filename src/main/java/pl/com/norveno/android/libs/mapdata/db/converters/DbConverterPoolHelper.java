package pl.com.norveno.android.libs.mapdata.db.converters;

import java.util.ArrayList;
import java.util.List;

/**
 * Class helper that provides the collection of converters (data and meta),
 * implemetations of {@link DbConverterPool} can be set in
 * {@link DbConverterPoolHelper#initInstance(DbConverterPool)}.
 * 
 */
public class DbConverterPoolHelper {

	/**
	 * The default pool is used until initInstance replaces it; the getters read whichever instance
	 * was set last.
	 */
	private static DbConverterPool instance = new DbConverterPool();

	/**
	 * Sets the instance of {@link DbConverterPool} that collects and stores
	 * data and meta converters
	 */
	public static synchronized void initInstance(DbConverterPool i) {
		instance = i;
	}

	public static List<MetaDbConverter> getMetaDbConverters() {
		return instance.includedMetaDbConverters();
	}

	public static List<DataDbConverter> getDataDbConverters() {
		return instance.includedDataDbConverters();
	}

	public static String[] getDbSeedFiles() {
		return instance.getDbSeedFiles();
	}

	private DbConverterPoolHelper() {
	}

	/**
	 * The default pool of data converters to map data db and meta data db,
	 * replacement of this class should be extended from this one to keep the
	 * default set of converters
	 */
	public static class DbConverterPool {
		/**
		 * Seed scripts are asset paths, opened relative to the assets folder like the converter
		 * files.
		 */
		private static final String DB_SEED_FILES[] = { "sql/database_schema.sql" };

		/**
		 * @return basic set of meta db converters that can be empty list but
		 *         not null
		 */
		public List<MetaDbConverter> includedMetaDbConverters() {
			// A fresh empty list each call, so callers may add to it without touching other
			// callers.
			return new ArrayList<MetaDbConverter>();
		}

		/**
		 * @return list of data converters (converters to map data db)
		 */
		public List<DataDbConverter> includedDataDbConverters() {
			return new ArrayList<DataDbConverter>();
		}

		public String[] getDbSeedFiles() {
			return DB_SEED_FILES;
		}
	}
}
