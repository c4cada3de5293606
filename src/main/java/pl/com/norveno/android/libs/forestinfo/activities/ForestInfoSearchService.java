/*
 * Runs one forest-database search per incoming intent and saves the matching subarea ids as a map
 * selection. The intent's flags pick the search kind. Each branch reads its criteria from the
 * extras, builds a raw SQL statement and collects the first column of every result row. Branches
 * that filter by notes attach a second SQLite file under the alias db2 while they query it. A
 * shared result phase then creates, extends, intersects or subtracts rows of mlas_selection and
 * mlas_selection_integer_item in one transaction, stores the selection id in shared preferences
 * and sends a local PROCESS_RESPONSE broadcast. A static flag tells callers whether a search is
 * running.
 */
package pl.com.norveno.android.libs.forestinfo.activities;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelection;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * IntentService hands intents to one worker thread, one at a time. The instance fields below are
 * therefore written by a search branch and read by the result phase of the same search without any
 * locking.
 */
public class ForestInfoSearchService extends IntentService {
	private static final String TAG = ForestInfoSearchService.class.getSimpleName();
	/**
	 * Overwritten from the "dbPath" extra of every intent. It is read only when getHelper first
	 * builds the helper, so later intents to the same instance reuse the helper opened with the
	 * first path.
	 */
	private static String dbPath = "";

	/**
	 * Passed unchanged to every MlasSelection row this service creates in the NEW and APPEND
	 * paths.
	 */
	private static final Integer DEFAULT_CRS = 2180;
	/**
	 * These codes are compared with intent.getFlags(), not with an extra, so callers must put the
	 * code into the intent flags. Every value must differ from the others, because the if-chain in
	 * onHandleIntent takes the first match.
	 */
	public static int SEARCH_FOREST_INFO = 1;
	public static int SEARCH_PLAN = 2;
	public static int SEARCH_WOOD = 3;
	public static int SEARCH_WORK = 4;
	public static int SEARCH_PROJECT = 5;
	public static int SEARCH_ZLEC = 6;
	public static int SEARCH_PARCEL = 7;
	public static int SEARCH_SZAC = 8;
	public static int SEARCH_SKETCH = 9;
	/**
	 * The filter codes run SQL text stored in raw resources instead of SQL assembled from
	 * criteria. The guidance variant runs its text unchanged; the others substitute a year or a
	 * date first.
	 */
	public static int SEARCH_PLAN_FILTER = 25;
	public static int SEARCH_FOREST_INFO_FILTER = 15;
	public static int SEARCH_FOREST_INFO_FILTER_GUIDANCE = 16;
	public static int SEARCH_WOOD_FILTER = 35;
	/**
	 * Set to true at the start of onHandleIntent and cleared after the broadcast in either result
	 * path. It is static so isCurrentlyRunning can be read without a service instance.
	 */
	private static AtomicBoolean DOING_WORK = new AtomicBoolean();

	/**
	 * Localized prefixes loaded just before the selection is written. NEW and APPEND descriptions
	 * both start with mResultNew, INTERSECT with mResultIntersect, and SUBSTRACT reuses
	 * mResultNew.
	 */
	private String mResultNew = null;
	private String mResultAppend = null;
	private String mResultIntersect = null;

	/**
	 * Id of the existing selection that INTERSECT and SUBSTRACT rewrite, read from the
	 * "key_last_selection_id" extra. It is also the id broadcast for those two options.
	 */
	private Long mLastSelectionId = null;
	/**
	 * Search-specific text joined after the prefix to form the stored selection description, e.g.
	 * prefix + " " + this value.
	 */
	private String mResultSourceDesc = null;

	/**
	 * Tab name and semicolon-joined key=value filter string saved with the selection, so the
	 * selection records which search produced it.
	 */
	private String mResultSearchType = null;
	private String mResultSearchFilters = null;

	private DatabaseOpenHelper databaseOpenHelper;
	/**
	 * Alias for the attached notes database. The same string prefixes notesTable in every subquery
	 * and names the DETACH, so all three must agree. Reusing it while still attached would make
	 * SQLite reject the next ATTACH.
	 */
	static final String ATTACHED_DATABASE = "db2";

	/*
	 * ForestInfoSearchActivity.SearchResult enum result: NEW, APPEND,
	 * INTERSECT, SUBSTRACT
	 */
	private ForestInfoSearchActivity.SearchResult mResultOption = null;

	public ForestInfoSearchService() {
		super(TAG);
	}

	/**
	 * Creates the helper on first use and returns the same one afterwards. It is only reached from
	 * onHandleIntent and prepareIntNumBaseValue, both of which run on the IntentService worker
	 * thread.
	 */
	private DatabaseOpenHelper getHelper() {
		if (databaseOpenHelper == null) {
			databaseOpenHelper = new DatabaseOpenHelper(ForestInfoSearchService.dbPath, 16);
		}
		return databaseOpenHelper;
	}

	/**
	 * True from the moment a search starts until its result broadcast has been sent.
	 */
	public static boolean isCurrentlyRunning() {
		return DOING_WORK.get();
	}

	@SuppressWarnings({"unchecked", "deprecation"})
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onHandleIntent");
		DOING_WORK.set(true);
		ArrayList<String[]> data = null;
		// The search kind travels in the intent flags. Each branch below tests this value against
		// one of the SEARCH_ constants.
		int action = intent.getFlags();
		Bundle bundle = intent.getExtras();
		String argsList = "";

		// Must be assigned before the first getHelper call of this instance, because the helper is
		// built from it.
		dbPath = intent.getExtras().getString("dbPath");
		// Decides how the result rows are merged into the stored selection. It stays null when the
		// extra is missing.
		mResultOption = (ForestInfoSearchActivity.SearchResult) bundle.getSerializable("forest_info_search_result");

		// Set only by branches that read the "controlStatus" extra. "C" keeps subareas that have
		// notes of the branch's note type, and "N" excludes them. Any other non-null value
		// attaches the notes database but adds no clause.
		String controlStatus = null;
		// Used only together with controlStatus "C", where it narrows the matching notes through
		// getNoteStatusSelectionCondition.
		String noteStatus = bundle.getString("NOTE_STATUS");

		// Each text criterion here is an SQL fragment appended directly after a column name, so it
		// must carry its own operator and operand. For example, areaType "='A'" yields
		// "f_subarea.area_type_cd='A'". A null or empty criterion adds nothing.
		if (action == SEARCH_FOREST_INFO) {
			try {
				String areaType = bundle.getString("areaType");
				String standStruct = bundle.getString("standStruct");
				String silviculture = bundle.getString("silviculture");
				String forestPec = bundle.getString("forestPec");
				String protCategory = bundle.getString("protCategory");
				String subArea = bundle.getString("subArea");
				String type = bundle.getString("type");
				String moisture = bundle.getString("moisure");
				String condition = bundle.getString("degradation");
				String vegCover = bundle.getString("vegCover");
				String soilSubtype = bundle.getString("soilSubtype");
				String soilKind = bundle.getString("soilKind");
				String nature2000 = bundle.getString("nature2000");
				String storey = bundle.getString("storey");
				String mixture = bundle.getString("mixture");
				String density = bundle.getString("density");
				String silvQuality = bundle.getString("silvQuality");
				String standDensity = bundle.getString("standdensity");
				// getBoolean returns false for absent keys, so these Boolean wrappers are never
				// null and only their value decides.
				Boolean rankChk = bundle.getBoolean("rankChk");
				Boolean dominantChk = bundle.getBoolean("dominantChk");
				String species = bundle.getString("species");
				String part = bundle.getString("part");
				String age = bundle.getString("age");
				String cls = bundle.getString("cls");
				String bhd = bundle.getString("bhd");
				String height = bundle.getString("height");
				String volume = bundle.getString("volume");
				String group = bundle.getString("group");
				String cuttingNr = bundle.getString("cuttingNr");
				String cuttingArea = bundle.getString("cuttingArea");
				String largeTimber = bundle.getString("largeTimberPerc");
				Boolean urgencyChk = bundle.getBoolean("urgencyChk");
				String addressForest = bundle.getString("addressMask");
				String partOperator = bundle.getString("partOperator");
				String protSet = bundle.getString("protectedArea");

				// f_subarea is joined when any of its columns is filtered. forestPec and
				// protCategory count here as well, because their own tables are joined through
				// f_subarea.arodes_int_num.
				boolean useSubarea = ((areaType != null && areaType.length() > 0) || (standStruct != null && standStruct.length() > 0)
						|| (silviculture != null && silviculture.length() > 0)
						|| (forestPec != null && forestPec.length() > 0)
						|| (protCategory != null && protCategory.length() > 0)
						|| (subArea != null && subArea.length() > 0) || (type != null && type.length() > 0)
						|| (moisture != null && moisture.length() > 0)
						|| (condition != null && condition.length() > 0) || (vegCover != null && vegCover.length() > 0)
						|| (soilSubtype != null && soilSubtype.length() > 0) || (soilKind != null && soilKind
						.length() > 0));

				// f_arod_prot_site is needed only for the nature2000 criterion on prot_site_cd.
				boolean useFArodsProtSite = (nature2000 != null && nature2000.length() > 0);

				// dominantChk appears in both this flag and the species flag, because its clause
				// links f_storey_species to f_arod_storey and both tables must be in FROM.
				boolean useFArodsStorey = ((storey != null && storey.length() > 0)
						|| (mixture != null && mixture.length() > 0) || (density != null && density.length() > 0)
						|| (silvQuality != null && silvQuality.length() > 0)
						|| (standDensity != null && standDensity.length() > 0)
						|| (rankChk != null && rankChk == true) || (dominantChk != null && dominantChk == true));

				boolean useFStoreySpecies = ((species != null && species.length() > 0)
						|| (part != null && part.length() > 0) || (age != null && age.length() > 0)
						|| (cls != null && cls.length() > 0) || (bhd != null && bhd.length() > 0)
						|| (height != null && height.length() > 0) || (volume != null && volume.length() > 0)
						|| (dominantChk != null && dominantChk == true));

				// f_arod_cue is joined for the group, cutting, large timber and urgency criteria.
				boolean useFArodsCue = ((group != null && group.length() > 0)
						|| (cuttingNr != null && cuttingNr.length() > 0)
						|| (cuttingArea != null && cuttingArea.length() > 0)
						|| (largeTimber != null && largeTimber.length() > 0) || (urgencyChk != null && urgencyChk == true));

				boolean useFSet = (protSet != null && protSet.length() > 0);

				// Only the address mask, the part value and the protected set name are bound as
				// parameters. Values must be added in the same order as their '?' appear in sql.
				List<String> queryArgs = new ArrayList<String>();
				String table = "f_arodes";
				// The FROM list uses comma joins. Every table added to it must get a matching join
				// condition in the WHERE part below, or the result becomes a cross product.
				String sql = "SELECT f_arodes.arodes_int_num FROM";
				String fsubarea = "f_subarea";
				String fArodProtSite = "f_arod_prot_site";
				String fArodStorey = "f_arod_storey";
				String fStoreySpecies = "f_storey_species";
				String fArodCue = "f_arod_cue";
				String fSet = "f_set";
				String fArodStandPec = "f_arod_stand_pec";
				String fArodCategory = "f_arod_category";

				if (useSubarea) {
					sql += " " + table + "," + fsubarea;
				} else {
					sql += " " + table;
				}

				if (useFArodsProtSite) {
					sql += "," + fArodProtSite;
				}

				if (useFArodsStorey) {
					sql += "," + fArodStorey;
				}

				if (useFStoreySpecies) {
					sql += "," + fStoreySpecies;
				}

				if (useFArodsCue) {
					sql += "," + fArodCue;
				}

				if (useFSet) {
					sql += "," + fSet;
				}

				if (forestPec != null && forestPec.length() > 0) {
					sql += "," + fArodStandPec;
				}

				if (protCategory != null && protCategory.length() > 0) {
					sql += "," + fArodCategory;
				}

				// "1 = 1" lets every later condition start with AND, whichever flags are set. The
				// LIKE keeps only rows whose arodes_typ_cd is 'WYDZIEL'.
				sql += " WHERE 1 = 1 AND arodes_typ_cd LIKE 'WYDZIEL'";

				if (useSubarea) {
					sql += " AND " + table + ".arodes_int_num=" + fsubarea + ".arodes_int_num";
				}

				if (useFArodsProtSite) {
					sql += " AND " + table + ".arodes_int_num=" + fArodProtSite + ".arodes_int_num";
				}

				if (useFArodsStorey) {
					sql += " AND " + table + ".arodes_int_num=" + fArodStorey + ".arodes_int_num";
				}

				if (useFStoreySpecies) {
					sql += " AND " + table + ".arodes_int_num=" + fStoreySpecies + ".arodes_int_num";
				}

				if (useFArodsCue) {
					sql += " AND " + table + ".arodes_int_num=" + fArodCue + ".arodes_int_num";
				}

				if (useFSet) {
					// f_set is linked by adress_forest rather than by arodes_int_num.
					sql += " AND " + table + ".adress_forest=" + fSet + ".adress_forest";
				}

				if (addressForest != null && addressForest.length() > 0) {
					// The mask is bound to LIKE as given, so any '%' or '_' wildcards must already
					// be in the extra.
					sql += " AND " + table + ".adress_forest LIKE ?";
					queryArgs.add(addressForest);
				}

				if (areaType != null && areaType.length() > 0) {
					sql += " AND " + fsubarea + ".area_type_cd" + areaType;
				}

				if (standStruct != null && standStruct.length() > 0) {
					sql += " AND " + fsubarea + ".stand_struct_cd" + standStruct;
				}

				if (silviculture != null && silviculture.length() > 0) {
					sql += " AND " + fsubarea + ".silviculture_cd" + silviculture;
				}

				// The stand_pec and category joins are written here, next to their criteria,
				// rather than with the other join conditions above.
				if (forestPec != null && forestPec.length() > 0) {
					sql += " AND " + fsubarea + ".arodes_int_num=" + fArodStandPec + ".arodes_int_num AND "
							+ fArodStandPec + ".forest_pec_cd" + forestPec;
				}

				if (protCategory != null && protCategory.length() > 0) {
					sql += " AND " + fsubarea + ".arodes_int_num=" + fArodCategory + ".arodes_int_num AND "
							+ fArodCategory + ".prot_category_cd" + protCategory;
				}

				if (subArea != null && subArea.length() > 0) {
					sql += " AND " + fsubarea + ".sub_area" + subArea;
				}

				if (type != null && type.length() > 0) {
					sql += " AND " + fsubarea + ".site_type_cd" + type;
				}

				if (moisture != null && moisture.length() > 0) {
					sql += " AND " + fsubarea + ".moisture_cd" + moisture;
				}

				if (condition != null && condition.length() > 0) {
					sql += " AND " + fsubarea + ".degradation_cd" + condition;
				}

				if (vegCover != null && vegCover.length() > 0) {
					sql += " AND " + fsubarea + ".veg_cover_cd" + vegCover;
				}

				if (soilSubtype != null && soilSubtype.length() > 0) {
					sql += " AND " + fsubarea + ".soil_subtype_cd" + soilSubtype;
				}

				if (soilKind != null && soilKind.length() > 0) {
					sql += " AND " + fsubarea + ".soil_kind_cd" + soilKind;
				}

				if (nature2000 != null && nature2000.length() > 0) {
					sql += " AND " + fArodProtSite + ".prot_site_cd" + nature2000;
				}

				if (storey != null && storey.length() > 0) {
					sql += " AND " + fArodStorey + ".storey_cd" + storey;
				}

				if (mixture != null && mixture.length() > 0) {
					sql += " AND " + fArodStorey + ".mixture_cd" + mixture;
				}

				if (density != null && density.length() > 0) {
					sql += " AND " + fArodStorey + ".density_cd" + density;
				}

				if (silvQuality != null && silvQuality.length() > 0) {
					sql += " AND " + fArodStorey + ".silv_quality_cd" + silvQuality;
				}

				if (standDensity != null && standDensity.length() > 0) {
					sql += " AND " + fArodStorey + ".standdensity_index" + standDensity;
				}

				if (rankChk != null && rankChk == true) {
					sql += " AND " + fArodStorey + ".storey_rank_order = 1";
				}

				if (species != null && species.length() > 0) {
					sql += " AND " + fStoreySpecies + ".species_cd" + species;
				}

				// When both species and storey are filtered, this ties each species row to the
				// same storey, so both criteria apply to one storey.
				if ((species != null && species.length() > 0) && (storey != null && storey.length() > 0)) {
					sql += " AND " + fStoreySpecies + ".storey_cd";
					sql += " = " + fArodStorey + ".storey_cd";
				}

				if (part != null && part.length() > 0) {
					// partOperator is read only when part is non-empty. "=" compares the code as
					// text. Any other operator compares numerically after CAST and first drops the
					// codes "MJS" and "PJD". For example, ">" with "3" gives
					// "CAST(f_storey_species.part_cd AS INTEGER)>?" bound to "3".
					if (partOperator.equals("=")) {
						sql += " AND " + fStoreySpecies + ".part_cd=?";
						queryArgs.add(part);

					} else {
						sql += " AND " + fStoreySpecies + ".part_cd!=\"MJS\""
								+ " AND " + fStoreySpecies + ".part_cd!=\"PJD\""
								+ " AND CAST(" + fStoreySpecies + ".part_cd" + " AS INTEGER)"
								+ partOperator + "?";
						queryArgs.add(part);
					}
				}

				if (age != null && age.length() > 0) {
					sql += " AND " + fStoreySpecies + ".species_age" + age;
				}

				if (cls != null && cls.length() > 0) {
					sql += " AND " + fStoreySpecies + ".site_class_cd" + cls;
				}

				if (bhd != null && bhd.length() > 0) {
					sql += " AND " + fStoreySpecies + ".bhd" + bhd;
				}

				if (height != null && height.length() > 0) {
					sql += " AND " + fStoreySpecies + ".height" + height;
				}

				if (volume != null && volume.length() > 0) {
					sql += " AND " + fStoreySpecies + ".volume" + volume;
				}

				// Requires the species ranked first within the storey ranked first, with both rows
				// belonging to the same storey.
				if (dominantChk != null && dominantChk == true) {
					sql += " AND " + fStoreySpecies + ".storey_cd=" + fArodStorey + ".storey_cd" + " AND "
							+ fStoreySpecies + ".species_rank_order = 1" + " AND " + fArodStorey
							+ ".storey_rank_order = 1 ";
				}

				if (group != null && group.length() > 0) {
					sql += " AND " + fArodCue + ".measure_cd" + group;
				}

				if (cuttingNr != null && cuttingNr.length() > 0) {
					sql += " AND " + fArodCue + ".cutting_nr" + cuttingNr;
				}

				if (cuttingArea != null && cuttingArea.length() > 0) {
					sql += " AND " + fArodCue + ".cutting_area" + cuttingArea;
				}

				if (largeTimber != null && largeTimber.length() > 0) {
					sql += " AND " + fArodCue + ".large_timber_perc" + largeTimber;
				}

				if (urgencyChk != null && urgencyChk == true) {
					sql += " AND " + fArodCue + ".urgency = 'T'";
				}

				if (protSet != null && protSet.length() > 0) {
					sql += " AND " + fSet + ".set_name=?";
					queryArgs.add(protSet);
				}

				// The joins can repeat one subarea for each storey, species or cue row. Grouping
				// leaves one row per arodes_int_num.
				sql += " GROUP BY " + table + ".arodes_int_num";

				Log.d(TAG, "SQL: " + sql);

				Dao<FArodes, Long> farodesDao = getHelper().getDao(FArodes.class);
				// queryRaw yields each row as a String array; getResults reads them all into
				// memory. The result phase uses only column 0 of each row, the subarea id.
				data = new ArrayList<String[]>(farodesDao.queryRaw(sql, queryArgs.toArray(new String[queryArgs.size()])).getResults());

				mResultSourceDesc = getString(R.string.forestinfo_search_forestinfo_result_desc);
				mResultSearchType = "tab_forest_info_inventory";
				mResultSearchFilters = null;
			} catch (SQLException e1) {
				throw new RuntimeException("Database query error", e1);
			}
		} else if (action == SEARCH_FOREST_INFO_FILTER) {
			// Reads the stored SQL as CP1250 text and replaces every "${date}" with the year. The
			// description resource is a format string that receives the same year.
			try {

				// getInt returns 0 for missing keys, so a caller that omits these extras gets
				// resource id 0.
				Integer resource = bundle.getInt("filterResource");
				Integer year = bundle.getInt("year");
				Integer descriptionRes = bundle.getInt("filterDescRes");
				RawResourcesTextReader textReader = new RawResourcesTextReader(getResources(), "CP1250");
				String sql = textReader.readText(resource);
				final String datePlaceholder = "${date}";
				sql = sql.replace(datePlaceholder, String.valueOf(year));
				Dao<FArodes, Long> farodesDao = getHelper().getDao(FArodes.class);
				data = new ArrayList<String[]>(farodesDao.queryRaw(sql).getResults());

				mResultSourceDesc = String.format(Locale.ENGLISH, getString(descriptionRes), year);
				mResultSearchType = "tab_forest_info_inventory";
				mResultSearchFilters = null;
			} catch (SQLException e1) {
				throw new RuntimeException("Database query error", e1);
			}
		} else if (action == SEARCH_FOREST_INFO_FILTER_GUIDANCE) {
			try {

				Integer resource = bundle.getInt("filterResource");
				Integer descriptionRes = bundle.getInt("filterDescRes");
				// The guidance variant reads its SQL as UTF-8 and runs it without any placeholder
				// substitution.
				RawResourcesTextReader textReader = new RawResourcesTextReader(getResources(), "UTF-8");
				String sql = textReader.readText(resource);
				Dao<FArodes, Long> farodesDao = getHelper().getDao(FArodes.class);
				data = new ArrayList<String[]>(farodesDao.queryRaw(sql).getResults());

				mResultSourceDesc = getString(descriptionRes);
				mResultSearchType = "tab_forest_info_inventory";
				mResultSearchFilters = null;
			} catch (SQLException e1) {
				throw new RuntimeException("Database query error", e1);
			}
		} else if (action == SEARCH_PLAN) {
			// The year, type, group, kind and assortment extras must all be present, since
			// length() is called on each directly. Non-empty ones are operator fragments, as in
			// the forest info search.
			try {
				Boolean statusPlanFinished = bundle.getBoolean("mStatusPlanFinished");
				Boolean statusPlanStarted = bundle.getBoolean("mStatusPlanStarted");
				Boolean statusActivityAll = bundle.getBoolean("mStatusActivityAll");
				Boolean statusActivityPlanned = bundle.getBoolean("mStatusActivityPlanned");
				String YearIndex = bundle.getString("year");
				String TypeIndex = bundle.getString("type");
				String GroupIndex = bundle.getString("group");
				String KindIndex = bundle.getString("kind");
				String AssortIndex = bundle.getString("assortment");

				if (bundle.containsKey("controlStatus"))
					controlStatus = bundle.getString("controlStatus");
				if (controlStatus != null) {
					// The notes file sits in the parent folder of the meta database and is named
					// "notatki" + ".sqlite". For example, meta at /a/b/meta.db gives
					// /a/b/notatki.sqlite. It must be attached before the query runs, because the
					// subqueries read db2.notesTable.
					getHelper().getDao(FObjectMeasures.class).queryRaw("ATTACH DATABASE '" + new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(), "notatki").getAbsolutePath() + ".sqlite' AS '" + ATTACHED_DATABASE + "'");
				}

				String sql = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_object_measures";

				// With statusActivityAll the f_plan_activity table is left out entirely. Otherwise
				// its rows are matched by plan_pos and filtered to tag_act_fl 'R' when planned,
				// 'M' when not.
				if (!statusActivityAll) {
					sql += ",f_plan_activity";
				}

				// f_plan_goal is joined only when kind or assortment is filtered, the two criteria
				// that read its columns.
				if (KindIndex.length() > 0 || AssortIndex.length() > 0) {
					sql += " JOIN f_plan_goal ON f_object_measures.plan_pos=f_plan_goal.plan_pos";
				}

				if (statusActivityAll) {
					sql += " WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND arodes_typ_cd LIKE 'WYDZIEL'";
				} else {
					sql += " WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND arodes_typ_cd LIKE 'WYDZIEL'"
							+ " AND f_object_measures.plan_pos=f_plan_activity.plan_pos";
					if (statusActivityPlanned) {
						sql += " AND f_plan_activity.tag_act_fl = 'R'";
					} else {
						sql += " AND f_plan_activity.tag_act_fl = 'M'";
					}
				}

				// "Started" wins over "finished" when both are set. With neither set, no status
				// clause is added.
				if (statusPlanStarted) {
					sql += " AND f_object_measures.actual_qty_fl = 'T' AND f_object_measures.measure_done_fl = 'N'";
				} else if (statusPlanFinished) {
					sql += " AND f_object_measures.measure_done_fl = 'T'";
				}

				if (YearIndex.length() > 0) {
					sql += " AND f_object_measures.plan_year" + YearIndex;
				}

				if (TypeIndex.length() > 0) {
					sql += " AND f_object_measures.plan_type_cd" + TypeIndex;
				}

				if (GroupIndex.length() > 0) {
					sql += " AND f_object_measures.measure_cd" + GroupIndex;
				}

				if (KindIndex.length() > 0) {
					sql += " AND f_plan_goal.detail_info" + KindIndex;
				}

				if (AssortIndex.length() > 0) {
					// SUBSTR(x,4,3) takes three characters starting at the fourth, so "ABCDEFG" is
					// compared as "DEF".
					sql += " AND SUBSTR(f_plan_goal.cs_plan_grp_cd,4,3)" + AssortIndex;
				}

				if (controlStatus != null) {
					if (controlStatus.equals("C")) {
						// "C" keeps subareas whose address has at least one note of type '2',
						// optionally narrowed by note status. The closing parenthesis is added
						// after the optional status condition.
						sql += " AND f_arodes.adress_forest IN (SELECT DISTINCT " + ATTACHED_DATABASE
								+ ".notesTable.adress_forest FROM " + ATTACHED_DATABASE + ".notesTable WHERE "
								+ ATTACHED_DATABASE + ".notesTable.note_type='2'";
						if (noteStatus != null && !noteStatus.isEmpty()) {
							sql += getNoteStatusSelectionCondition(noteStatus, true);
						}
						sql += ")";
					} else if (controlStatus.equals("N")) {
						// "N" uses a correlated subquery. It excludes a subarea only when a type
						// '2' note matches its address, plan type, measure and plan_pos. plan_pos
						// is compared from its sixth character on, so "12345678" is matched as
						// "678".
						sql += " AND f_arodes.adress_forest NOT IN (SELECT DISTINCT " +
								ATTACHED_DATABASE + ".notesTable.adress_forest" +
								" FROM " + ATTACHED_DATABASE + ".notesTable" +
								" WHERE " + ATTACHED_DATABASE + ".notesTable.note_type='2'" +
								" " +
								"" + " AND " +
								ATTACHED_DATABASE + ".notesTable.adress_forest=f_arodes.adress_forest" +
								" AND " + ATTACHED_DATABASE + ".notesTable.plan_type_cd=f_object_measures.plan_type_cd" +
								" AND " + ATTACHED_DATABASE + ".notesTable.measure_cd=f_object_measures.measure_cd" +
								" AND " + ATTACHED_DATABASE + ".notesTable.plan_pos=substr(f_object_measures.plan_pos,6))";
					}
				}

				sql += " GROUP BY f_arodes.arodes_int_num";

				Log.d(TAG, "SQL: " + sql);

				Dao<FArodes, Long> farodesDao = getHelper().getDao(FArodes.class);
				data = new ArrayList<String[]>(farodesDao.queryRaw(sql).getResults());

				mResultSourceDesc = getString(R.string.forestinfo_search_plansystem_result_desc);
				mResultSearchType = "tab_forest_info_plan_system";
				mResultSearchFilters = null;
				if (controlStatus != null) {
					// Detaches after the rows are read, so the next search can attach the same
					// alias again.
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '" + ATTACHED_DATABASE + "'");
				}
			} catch (SQLException e1) {
				throw new RuntimeException("Database query error", e1);
			}
		} else if (action == SEARCH_PLAN_FILTER) {
			// filterResource is an index into the parallel arrays from getFilterResourcesForPlan
			// and getFilterDescResources. Valid values are 0 to 3.
			int year = bundle.getInt("year");
			int filterIndex = bundle.getInt("filterResource");
			try {
				Integer resource = getFilterResourcesForPlan()[filterIndex];
				RawResourcesTextReader textReader = new RawResourcesTextReader(getResources(), "CP1250");
				String sql = textReader.readText(resource);
				// Replaces every '$' character in the stored SQL with the year, not a named
				// placeholder.
				sql = sql.replace("$", String.valueOf(year));
				Dao<FArodes, Long> farodesDao = getHelper().getDao(FArodes.class);
				data = new ArrayList<String[]>(farodesDao.queryRaw(sql).getResults());

				Integer descriptionRes = getFilterDescResources()[filterIndex];
				mResultSourceDesc = String.format(Locale.ENGLISH, getString(descriptionRes), year);
				mResultSearchType = "tab_forest_info_plan_system";
				mResultSearchFilters = null;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		} else if (action == SEARCH_WOOD) {
			try {
				Boolean statusInStockChecked = bundle.getBoolean("statusInStockChk");
				// These two extras are bound below as the lower and upper limits on
				// c_wood_head.wood_dat. Their variable names do not reflect that role.
				String month = bundle.getString("DateFrom");
				String year = bundle.getString("DateTo");
				String processed = bundle.getString("specieCd");
				String ready = bundle.getString("assortCd");
				String unprocessed = bundle.getString("article");
				String stockPart01 = bundle.getString("nrFirst");
				String stockPart02 = bundle.getString("nrSecond");
				String stockPart03 = bundle.getString("nrThird");

				// Builds a LIKE pattern for sub_stock_nr. Missing parts become '_' wildcards of
				// fixed width: 2, 5 and 1 characters. For example, nrFirst "AB", nrSecond "42" and
				// no nrThird give "AB" + "00042" + "_" = "AB00042_".
				if (StringUtils.isNullOrEmpty(stockPart01))
					stockPart01 = "__";
				else
					stockPart01 = bundle.getString("nrFirst");

				if (StringUtils.isNullOrEmpty(stockPart02)) {
					stockPart02 = "_____";
				} else {
					// Left-pads to five digits. "00000" + "42" is "0000042", and dropping as many
					// leading characters as the input has leaves "00042".
					stockPart02 = "00000" + bundle.getString("nrSecond");
					stockPart02 = stockPart02.substring(bundle.getString("nrSecond").length());
				}

				if (StringUtils.isNullOrEmpty(stockPart03))
					stockPart03 = "_";
				else
					stockPart03 = bundle.getString("nrThird");
				String subStockNr = null;
				// The pattern is built only if at least one part was given. Otherwise subStockNr
				// stays null and no stock number filter is added.
				if (!StringUtils.isNullOrEmpty(bundle.getString("nrFirst")) || !StringUtils.isNullOrEmpty(bundle.getString("nrSecond")) || !StringUtils.isNullOrEmpty(bundle.getString("nrThird")))
					subStockNr = stockPart01 + stockPart02 + stockPart03;

				if (bundle.containsKey("controlStatus"))
					controlStatus = bundle.getString("controlStatus");
				if (controlStatus != null) {
					getHelper().getDao(FObjectMeasures.class).queryRaw("ATTACH DATABASE '" + new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(), "notatki").getAbsolutePath() + ".sqlite' AS '" + ATTACHED_DATABASE + "'");
				}

				String sql = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_object_measures,c_wood_head,c_wood_pos" + " WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND arodes_typ_cd LIKE 'WYDZIEL'";

				if (controlStatus != null) {
					// "C" and "N" replace the whole base statement with one that also carries an
					// IN or NOT IN subquery on notes of type '3'. Apart from that subquery it is
					// the same as the base above.
					if (controlStatus.equals("C")) {
						sql = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_object_measures,c_wood_head" +
								",c_wood_pos WHERE f_arodes.arodes_int_num=f_object_measures.object_ref" +
								" AND arodes_typ_cd LIKE 'WYDZIEL'" +
								" AND f_arodes.adress_forest IN " +
								"(SELECT DISTINCT " + ATTACHED_DATABASE +
								".notesTable.adress_forest FROM " + ATTACHED_DATABASE +
								".notesTable WHERE " + ATTACHED_DATABASE + ".notesTable.note_type='3'";

						if (null != noteStatus && !noteStatus.isEmpty()) {
							sql += getNoteStatusSelectionCondition(noteStatus, true);
						}
						sql += ")";
					} else if (controlStatus.equals("N")) {
						sql = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_object_measures,c_wood_head" +
								",c_wood_pos WHERE f_arodes.arodes_int_num=f_object_measures.object_ref" +
								" AND arodes_typ_cd LIKE 'WYDZIEL'" +
								" AND f_arodes.adress_forest NOT IN " +
								"(SELECT DISTINCT " + ATTACHED_DATABASE + ".notesTable.adress_forest" +
								" FROM " + ATTACHED_DATABASE + ".notesTable WHERE " + ATTACHED_DATABASE + "" +
								".notesTable.note_type='3')";
					}
				}


				List<String> queryArgs = new ArrayList<String>();
				// The wood table joins are appended after the subquery's closing parenthesis, so
				// they must come after the controlStatus block.
				sql += " AND f_object_measures.plan_pos=c_wood_head.plan_pos AND c_wood_head.stock_nr=c_wood_pos.stock_nr";

				if (statusInStockChecked) {
					// "In stock" requires both the starting and the current quantity to be
					// positive.
					sql += " AND c_wood_pos.begin_qty > 0 AND c_wood_pos.stock_qty > 0";
				}

				if (month.length() > 0) {
					sql += " AND c_wood_head.wood_dat >= ?";
					queryArgs.add(month);
				}

				if (year.length() > 0) {
					sql += " AND c_wood_head.wood_dat <= ?";
					queryArgs.add(year);
				}

				if (processed.length() > 0) {
					sql += " AND c_wood_pos.species_cd" + processed;
				}

				if (ready.length() > 0) {
					sql += " AND c_wood_pos.assort_cd" + ready;
				}

				if (unprocessed.length() > 0) {
					sql += " AND c_wood_pos.art_nr" + unprocessed;
				}

				if (subStockNr != null) {
					sql += " AND c_wood_pos.sub_stock_nr LIKE ?";
					queryArgs.add(subStockNr);
				}

				sql += " GROUP BY f_arodes.arodes_int_num";

				Log.d(TAG, "SQL: " + sql);

				Dao<FArodes, Long> farodesDao = getHelper().getDao(FArodes.class);
				data = new ArrayList<String[]>(farodesDao.queryRaw(sql, queryArgs.toArray(new String[queryArgs.size()])).getResults());
				if (controlStatus != null) {
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '" + ATTACHED_DATABASE + "'");
				}
				Log.i("RESULT _DATA", "data");
				mResultSourceDesc = getString(R.string.forestinfo_search_woodstock_result_desc);
				mResultSearchType = "tab_forest_info_wood_stock";
				// The in-stock option is always recorded. The stock number pattern is added only
				// when one was built.
				ArrayList<String> filters = new ArrayList<String>();
				filters.add("forestinfo_woodstock_checked_option=" + statusInStockChecked);
				if (!StringUtils.isNullOrEmpty(subStockNr))
					filters.add("forestinfo_woodstock_posSub=" + subStockNr);
				mResultSearchFilters = StringUtils.mergeItemsWithChar(filters, ';');
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		} else if (action == SEARCH_WOOD_FILTER) {
			// filterResource indexes the one-entry wood arrays, so only 0 is valid.
			int months = bundle.getInt("months");
			int filterIndex = bundle.getInt("filterResource");
			Calendar until = Calendar.getInstance(new Locale("pl"));
			// Moves the calendar back by the given number of months. For example, 6 gives the date
			// six months before the current day, formatted as year-month-day.
			until.add(Calendar.MONTH, Integer.valueOf(months) * -1);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", new Locale("pl"));
			String dateUntil = formatter.format(until.getTime());
			Integer resource = getFilterResourcesForWood()[filterIndex];
			RawResourcesTextReader textReader = new RawResourcesTextReader(getResources(), "CP1250");
			// The stored SQL is read before the try block. Only the query itself is covered by the
			// SQLException handler.
			String sql = textReader.readText(resource);
			final String datePlaceholder = "${date}";
			sql = sql.replace(datePlaceholder, dateUntil);
			try {
				Dao<FArodes, Long> farodesDao = getHelper().getDao(FArodes.class);
				data = new ArrayList<String[]>(farodesDao.queryRaw(sql).getResults());

				Integer descriptionRes = getFilterDescResourcesForWood()[filterIndex];
				mResultSourceDesc = String.format(Locale.ENGLISH, getString(descriptionRes), months);
				mResultSearchType = "tab_forest_info_wood_stock";
				// The filter string is fixed here, because this stored search is about wood still
				// in stock.
				mResultSearchFilters = "forestinfo_woodstock_checked_option=true";
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		} else if (action == SEARCH_WORK) {
			try {
				// All four extras must be present. The two dates are bound as parameters against
				// booking_dat, while type and group are operator fragments.
				String DateFrom = bundle.getString("dateFrom");
				String DateTo = bundle.getString("dateTo");
				String TypeIndex = bundle.getString("type");
				String GroupIndex = bundle.getString("group");

				if (bundle.containsKey("controlStatus"))
					controlStatus = bundle.getString("controlStatus");
				if (controlStatus != null) {
					getHelper().getDao(FObjectMeasures.class).queryRaw("ATTACH DATABASE '" + new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(), "notatki").getAbsolutePath() + ".sqlite' AS '" + ATTACHED_DATABASE + "'");
				}

				// Cost entries are linked to subareas by arodes_int_num and to plan measures by
				// plan_pos.
				String sql = "SELECT f_arodes.arodes_int_num FROM f_arodes,a_cost_entry,f_object_measures" +
						" WHERE f_arodes.arodes_int_num=a_cost_entry.arodes_int_num" +
						" AND a_cost_entry.plan_pos=f_object_measures.plan_pos" +
						" AND arodes_typ_cd LIKE 'WYDZIEL'";

				List<String> queryArgs = new ArrayList<String>();
				if (DateFrom.length() > 0) {
					sql += " AND a_cost_entry.booking_dat >= ?";
					queryArgs.add(DateFrom);
				}

				if (DateTo.length() > 0) {
					sql += " AND a_cost_entry.booking_dat <= ?";
					queryArgs.add(DateTo);
				}

				if (TypeIndex.length() > 0) {
					sql += " AND f_object_measures.plan_type_cd" + TypeIndex;
				}

				if (GroupIndex.length() > 0) {
					sql += " AND f_object_measures.measure_cd" + GroupIndex;
				}

				if (controlStatus != null) {
					if (controlStatus.equals("C")) {
						// "C" matches notes of type '4'. The optional status condition goes inside
						// the subquery, before its closing parenthesis.
						sql += " AND f_arodes.adress_forest IN (SELECT DISTINCT " + ATTACHED_DATABASE
								+ ".notesTable.adress_forest FROM " + ATTACHED_DATABASE + ".notesTable WHERE "
								+ ATTACHED_DATABASE + ".notesTable.note_type='4'";
						if (null != noteStatus && !noteStatus.isEmpty()) {
							sql += getNoteStatusSelectionCondition(noteStatus, true);
						}
						sql += ")";
					} else if (controlStatus.equals("N")) {
						// "N" excludes a subarea only when a type '4' note matches its address,
						// plan type, measure, plan_pos from the sixth character, activity and
						// booking date.
						sql += " AND f_arodes.adress_forest NOT IN (SELECT DISTINCT " +
								ATTACHED_DATABASE + ".notesTable.adress_forest" +
								" FROM " + ATTACHED_DATABASE + ".notesTable" +
								" WHERE " + ATTACHED_DATABASE + ".notesTable.note_type='4'" +
								" " +
								"" +
								" AND " +
								ATTACHED_DATABASE + ".notesTable.adress_forest=f_arodes.adress_forest" +
								" AND " + ATTACHED_DATABASE + ".notesTable.plan_type_cd=f_object_measures.plan_type_cd" +
								" AND " + ATTACHED_DATABASE + ".notesTable.measure_cd=f_object_measures.measure_cd" +
								" AND " + ATTACHED_DATABASE + ".notesTable.plan_pos=substr(f_object_measures.plan_pos,6)" +
								" AND " + ATTACHED_DATABASE + ".notesTable.activity_cd=a_cost_entry.activity_cd" +
								" AND " + ATTACHED_DATABASE + ".notesTable.booking_date=a_cost_entry.booking_dat" +
								")";
					}
				}

				sql += " GROUP BY f_arodes.arodes_int_num";

				Log.d(TAG, "SQL: " + sql);

				Dao<FArodes, Long> farodesDao = getHelper().getDao(FArodes.class);
				data = new ArrayList<String[]>(farodesDao.queryRaw(sql, queryArgs.toArray(new String[queryArgs.size()])).getResults());

				mResultSourceDesc = getString(R.string.forestinfo_search_work_result_desc);
				mResultSearchType = "tab_forest_info_work";
				mResultSearchFilters = null;
				if (controlStatus != null) {
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '" + ATTACHED_DATABASE + "'");
				}
			} catch (SQLException e1) {
				throw new RuntimeException("Database query error", e1);
			}
		} else if (action == SEARCH_PROJECT) {
			try {
				// Same shape as the plan search, but over fc_object_measures with note type '5'.
				// Nothing is bound, so queryRaw gets no arguments.
				String YearIndex = bundle.getString("year");
				String TypeIndex = bundle.getString("type");
				String GroupIndex = bundle.getString("group");
				if (bundle.containsKey("controlStatus"))
					controlStatus = bundle.getString("controlStatus");
				if (controlStatus != null) {
					getHelper().getDao(FObjectMeasures.class).queryRaw("ATTACH DATABASE '" + new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(), "notatki").getAbsolutePath() + ".sqlite' AS '" + ATTACHED_DATABASE + "'");
				}

				String sql = "SELECT f_arodes.arodes_int_num FROM f_arodes,fc_object_measures WHERE " +
						"f_arodes.arodes_int_num=fc_object_measures" +
						".object_ref AND arodes_typ_cd LIKE 'WYDZIEL'";
				if (YearIndex.length() > 0) {
					sql += " AND fc_object_measures.plan_year" + YearIndex;
				}

				if (TypeIndex.length() > 0) {
					sql += " AND fc_object_measures.plan_type_cd" + TypeIndex;
				}

				if (GroupIndex.length() > 0) {
					sql += " AND fc_object_measures.measure_cd" + GroupIndex;
				}

				if (controlStatus != null) {
					if (controlStatus.equals("C")) {
						sql += " AND f_arodes.adress_forest IN (SELECT DISTINCT " + ATTACHED_DATABASE
								+ ".notesTable.adress_forest FROM " + ATTACHED_DATABASE + ".notesTable WHERE "
								+ ATTACHED_DATABASE + ".notesTable.note_type='5'";
						if (null != noteStatus && !noteStatus.isEmpty()) {
							sql += getNoteStatusSelectionCondition(noteStatus, true);
						}
						sql += ")";
					} else if (controlStatus.equals("N")) {
						sql += " AND f_arodes.adress_forest NOT IN (SELECT DISTINCT " +
								ATTACHED_DATABASE + ".notesTable.adress_forest" +
								" FROM " + ATTACHED_DATABASE + ".notesTable" +
								" WHERE " + ATTACHED_DATABASE + ".notesTable.note_type='5'" +
								" " +
								"" +
								" AND " +
								ATTACHED_DATABASE + ".notesTable.adress_forest=f_arodes.adress_forest" +
								" AND " + ATTACHED_DATABASE + ".notesTable.plan_type_cd=fc_object_measures.plan_type_cd" +
								" AND " + ATTACHED_DATABASE + ".notesTable.measure_cd=fc_object_measures.measure_cd" +
								" AND " + ATTACHED_DATABASE + ".notesTable.plan_pos=substr(fc_object_measures.plan_pos,6))";
					}
				}

				sql += " GROUP BY f_arodes.arodes_int_num";

				Log.d(TAG, "SQL: " + sql);

				Dao<FArodes, Long> farodesDao = getHelper().getDao(FArodes.class);
				data = new ArrayList<String[]>(farodesDao.queryRaw(sql).getResults());

				mResultSourceDesc = getString(R.string.forestinfo_search_planproject_result_desc);
				mResultSearchType = "tab_forest_info_plan_project";
				mResultSearchFilters = null;
				if (controlStatus != null) {
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '" + ATTACHED_DATABASE + "'");
				}
			} catch (SQLException e1) {
				throw new RuntimeException("Database query error", e1);
			}
		} else if (action == SEARCH_ZLEC) {
			try {

				// All the string extras here must be present, because length() is called on them.
				// The flag mIsZest chooses between the two query shapes built below.
				String mStartDate = bundle.getString("dateFrom");
				String mEndDate = bundle.getString("dateTo");
				String mForestDistrict = bundle.getString("lesn");
				String mOrderID = bundle.getString("zlec");
				String mJobSubject = bundle.getString("wyk");
				String mJobType = bundle.getString("group");
				String mJobActivity = bundle.getString("activity");
				String mDelivery = bundle.getString("zest");
				int mLesnAdapterCount = bundle.getInt("mLesnAdapterCount");
				boolean isZest = bundle.getBoolean("mIsZest");

				if (bundle.containsKey("controlStatus"))
					controlStatus = bundle.getString("controlStatus");
				if (controlStatus != null) {
					getHelper().getDao(FObjectMeasures.class).queryRaw("ATTACH DATABASE '" + new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(), "notatki").getAbsolutePath() + ".sqlite' AS '" + ATTACHED_DATABASE + "'");
				}

				// rn_zlc_odb is comma-joined to its position table, and f_arodes is joined with an
				// explicit JOIN. Filtering by type keeps only 'WYDZIEL' subareas.
				String sql = "SELECT rn_zlc_poz_odb.arodes_int_num" +
						" FROM rn_zlc_poz_odb,rn_zlc_odb JOIN f_arodes ON f_arodes.arodes_int_num=rn_zlc_poz_odb" +
						".arodes_int_num" +
						" WHERE rn_zlc_poz_odb.nr_zlc=rn_zlc_odb.nr_zlc AND f_arodes.arodes_typ_cd LIKE 'WYDZIEL'";

				String zlcOdbTable = "rn_zlc_odb";
				String zlcPozOTable = "rn_zlc_poz_odb";
				String groupBy = "rn_zlc_poz_odb.arodes_int_num";

				if (isZest) {
					// In the zest shape, position plan_pos values are matched to
					// f_object_measures.plan_pos after adding the base value from
					// prepareIntNumBaseValue. That base is queried while this string is built,
					// before the main query runs.
					sql = "SELECT f_object_measures.object_ref" +
							" FROM rn_zest_poz_odb,rn_zest_odb,f_object_measures JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures" +
							".object_ref WHERE rn_zest_poz_odb.nr_zst=rn_zest_odb.nr_zst" +
							" AND (" + prepareIntNumBaseValue() + "+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos" +
							" AND f_arodes.arodes_typ_cd LIKE 'WYDZIEL'";
					// Swapping these names lets the later clauses address whichever header and
					// position tables belong to the chosen shape.
					zlcOdbTable = "rn_zest_odb";
					zlcPozOTable = "rn_zest_poz_odb";
					groupBy = "f_object_measures.object_ref";
				}

				List<String> queryArgs = new ArrayList<String>();
				if (mStartDate.length() > 0) {
					sql += " AND " + zlcOdbTable + ".ins_dat >= ?";
					queryArgs.add(mStartDate);
				}

				if (mEndDate.length() > 0) {
					sql += " AND " + zlcOdbTable + ".ins_dat <= ?";
					queryArgs.add(mEndDate);
				}

				// The district filter applies only when more than one district was offered to the
				// user and one was chosen.
				if (mLesnAdapterCount > 1) {
					if (!StringUtils.isNullOrEmpty(mForestDistrict)) {
						sql += " AND " + zlcOdbTable + ".forest_range_cd=?";
						queryArgs.add(mForestDistrict);
					}
				}

				if (mOrderID.length() > 0) {
					sql += " AND " + zlcOdbTable + ".nr_zlc" + mOrderID;
				}

				if (mJobSubject.length() > 0) {
					// Matches the subject either as "nazwa_1 nazwa_2" joined with a space or as
					// nazwa_1 alone. The value is bound twice, once for each '?'.
					sql += " AND (" + zlcOdbTable + ".nazwa_1 || ' ' || " + zlcOdbTable + ".nazwa_2=? OR " + zlcOdbTable + ".nazwa_1=?)";
					queryArgs.add(mJobSubject);
					queryArgs.add(mJobSubject);
				}

				if (mJobType.length() > 0) {
					sql += " AND " + (isZest ? "f_object_measures" : "rn_zlc_poz_odb") + ".measure_cd" + mJobType;
				}

				if (mJobActivity.length() > 0) {
					sql += " AND " + zlcPozOTable + ".activity_cd" + mJobActivity;
				}

				if (isZest) {
					if (mDelivery.length() > 0) {
						sql += " AND " + zlcOdbTable + ".nr_zst" + mDelivery;
					}
				}

				if (controlStatus != null) {
					if (controlStatus.equals("C")) {
						// Notes of type '7' are used for zest, '6' otherwise. adress_forest is
						// unqualified here, so SQLite resolves it among the tables in FROM.
						sql += " AND adress_forest IN (SELECT DISTINCT " + ATTACHED_DATABASE
								+ ".notesTable.adress_forest FROM " + ATTACHED_DATABASE
								+ ".notesTable WHERE " + ATTACHED_DATABASE + ".notesTable.note_type" + (isZest ? "='7'" : "='6'");
						if (null != noteStatus && !noteStatus.isEmpty()) {
							sql += getNoteStatusSelectionCondition(noteStatus, true);
						}
						sql += ")";
					} else if (controlStatus.equals("N")) {
						sql += " AND adress_forest NOT IN (SELECT DISTINCT " +
								ATTACHED_DATABASE + ".notesTable.adress_forest" +
								" FROM " + ATTACHED_DATABASE +
								".notesTable WHERE " + ATTACHED_DATABASE + ".notesTable.note_type" + (isZest ? "='7'" : "='6'") + ")";
					}
				}

				sql += " GROUP BY " + groupBy;

				Log.d(TAG, "SQL: " + sql);

				Dao<FArodes, Long> farodesDao = getHelper().getDao(FArodes.class);
				data = new ArrayList<String[]>(farodesDao.queryRaw(sql, queryArgs.toArray(new String[queryArgs.size()])).getResults());

				mResultSourceDesc = getString(isZest ? R.string.forestinfo_search_ord_zest_result_desc :
						R.string.forestinfo_search_ord_zlec_result_desc);
				mResultSearchType = "tab_forest_info_ord";

				// Records the dates, the zest flag and the numbers. Numbers pass through
				// getSignPlusValue, so an order filter ">=100" is stored as "zlecNumber=GE100"
				// with no '=' besides the separator.
				ArrayList<String> filters = new ArrayList<String>();
				if (mStartDate.length() > 0) {
					filters.add("ins_datFrom=" + mStartDate);
				}
				if (mEndDate.length() > 0) {
					filters.add("ins_datTo=" + mEndDate);
				}
				filters.add("isZestKey=" + isZest);
				if (!StringUtils.isNullOrEmpty(mOrderID)) {
					filters.add("zlecNumber=" + getSignPlusValue(mOrderID));
				}
				if (!StringUtils.isNullOrEmpty(mDelivery)) {
					filters.add("zestNumber=" + getSignPlusValue(mDelivery));
				}
				String filterString = StringUtils.mergeItemsWithChar(filters, ';');

				mResultSearchFilters = StringUtils.isNullOrEmpty(filterString) ? null : filterString;
				if (controlStatus != null) {
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '" + ATTACHED_DATABASE + "'");
				}
			} catch (SQLException e1) {
				throw new RuntimeException("Database query error", e1);
			}
		} else if (action == SEARCH_PARCEL) {
			// All eleven extras must be present. Each non-empty one is an operator fragment
			// appended after its column.
			String mParcelCountyChecked = bundle.getString("countyCd");
			String mParcelDistrictChecked = bundle.getString("districtCd");
			String mParcelCommuneChecked = bundle.getString("municipalityCd");
			String mParcelToCommuneChecked = bundle.getString("communityCd");
			String mParcelnumberChecked = bundle.getString("parcelNr");
			String mParcelareaChecked = bundle.getString("parcelArea");
			String mParcelclerkSubdivisionNumberChecked = bundle.getString("distCourtRegNr");
			String mParcelbankaccountNumberChecked = bundle.getString("registerNr");
			String mParcelnumberAreasChecked = bundle.getString("areaUseCd");
			String mParcelnumberQualityChecked = bundle.getString("qualityCd");
			String mParcelsurfaceReviewChecked = bundle.getString("landUseArea");
			try {
				String sql = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_arod_land_use,f_parcel_land_use,f_parcel" +
						" WHERE f_arodes.arodes_int_num=f_arod_land_use.arodes_int_num AND arodes_typ_cd LIKE 'WYDZIEL'"
						+ " AND f_arod_land_use.parcel_int_num=f_parcel_land_use.parcel_int_num"
						+ " AND f_arod_land_use.shape_nr=f_parcel_land_use.shape_nr"
						+ " AND f_parcel_land_use.parcel_int_num=f_parcel.parcel_int_num";

				if (mParcelCountyChecked.length() > 0) {
					// When county is filtered, the base is rebuilt with the same joins plus the
					// county clause. The result is the same as appending that clause.
					sql = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_arod_land_use,f_parcel_land_use,f_parcel" +
							" WHERE f_arodes.arodes_int_num=f_arod_land_use" +
							".arodes_int_num AND arodes_typ_cd LIKE 'WYDZIEL'" +
							" AND f_arod_land_use.parcel_int_num=f_parcel_land_use.parcel_int_num" +
							" AND f_arod_land_use" +
							".shape_nr=f_parcel_land_use.shape_nr AND f_parcel_land_use.parcel_int_num=f_parcel.parcel_int_num AND " +
							"f_parcel" +
							".county_cd" + mParcelCountyChecked;
				}
				if (mParcelDistrictChecked.length() > 0) {
					sql += " AND f_parcel.district_cd" + mParcelDistrictChecked;
				}
				if (mParcelCommuneChecked.length() > 0) {
					sql += " AND f_parcel.municipality_cd" + mParcelCommuneChecked;
				}
				if (mParcelToCommuneChecked.length() > 0) {
					sql += " AND f_parcel.community_cd" + mParcelToCommuneChecked;
				}
				if (mParcelnumberChecked.length() > 0) {
					sql += " AND f_parcel.parcel_nr" + mParcelnumberChecked;
				}
				if (mParcelareaChecked.length() > 0) {
					sql += " AND f_parcel.parcel_area" + mParcelareaChecked;
				}
				if (mParcelclerkSubdivisionNumberChecked.length() > 0) {
					sql += " AND f_parcel.dist_court_reg_nr" + mParcelclerkSubdivisionNumberChecked;
				}
				if (mParcelbankaccountNumberChecked.length() > 0) {
					sql += " AND f_parcel.land_register_nr" + mParcelbankaccountNumberChecked;
				}
				if (mParcelnumberAreasChecked.length() > 0) {
					sql += " AND f_parcel_land_use.area_use_cd" + mParcelnumberAreasChecked;
				}
				if (mParcelnumberQualityChecked.length() > 0) {
					sql += " AND f_parcel_land_use.soil_quality_cd" + mParcelnumberQualityChecked;
				}
				if (mParcelsurfaceReviewChecked.length() > 0) {
					sql += " AND f_parcel_land_use.land_use_area" + mParcelsurfaceReviewChecked;
				}
				sql += " GROUP BY f_arodes.arodes_int_num";

				Log.d(TAG, "SQL: " + sql);

				Dao<FArodes, Long> farodesDao = getHelper().getDao(FArodes.class);
				data = new ArrayList<String[]>(farodesDao.queryRaw(sql).getResults());

				mResultSourceDesc = getString(R.string.forestinfo_search_parcel_result_desc);
				mResultSearchType = "tab_forest_info_evidence";
				// The filter string is fixed and names the parcel tab.
				mResultSearchFilters = "tab=tab_inventory_parcel";
			} catch (SQLException e1) {
				throw new RuntimeException("Database query error", e1);
			}
		} else if (action == SEARCH_SKETCH) {
			// The two-argument getString returns "" for absent keys, so missing criteria simply
			// add no clause.
			String year = bundle.getString("year", "");
			String operator = bundle.getString("operator", "");
			String sketchType = bundle.getString("sketchType", "");
			String sketchStatus = bundle.getString("sketchStatus", "");
			String dateFrom = bundle.getString("dateFrom", "");
			String dateTo = bundle.getString("dateTo", "");

			if (bundle.containsKey("controlStatus")) {
				controlStatus = bundle.getString("controlStatus");
			}

			try {
				List<String> query_args = new ArrayList<String>();
				String sql;

				if (year.length() > 0) {
					sql = "SELECT f_arodes.arodes_int_num FROM f_arodes,g_forest_sketch" +
							" WHERE f_arodes.arodes_int_num=g_forest_sketch.arodes_int_num" +
							" AND arodes_typ_cd LIKE 'WYDZIEL'" +
							" AND g_forest_sketch.plan_year" + year;
				} else {
					sql = "SELECT f_arodes.arodes_int_num FROM f_arodes,g_forest_sketch" +
							" WHERE f_arodes.arodes_int_num=g_forest_sketch.arodes_int_num" +
							" AND arodes_typ_cd LIKE 'WYDZIEL'";
				}

				if (operator.length() > 0) {
					sql += " AND g_forest_sketch.user_id" + operator;
				}

				if (sketchStatus.length() > 0) {
					// sketchStatus and sketchType are placed inside IN (...), so they must be
					// comma-separated value lists such as "1,2".
					sql += " AND g_forest_sketch.validate_status in (" + sketchStatus + ")";
				}

				if (controlStatus != null) {
					// The attach happens inside this branch, after the first clauses are built but
					// before the subquery that reads db2.
					getHelper().getDao(FObjectMeasures.class).queryRaw("ATTACH DATABASE '" + new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(), "notatki").getAbsolutePath() + ".sqlite' AS '" + ATTACHED_DATABASE + "'");

					if (controlStatus.equals("C")) {
						// "C" matches sketches by forest_sketch_id with no note type restriction.
						// The status condition opens its own WHERE, so it is requested without the
						// leading AND.
						sql += " AND g_forest_sketch.forest_sketch_id IN" +
								" (SELECT DISTINCT " + ATTACHED_DATABASE + ".notesTable.forest_sketch_id" +
								" FROM " + ATTACHED_DATABASE + ".notesTable";
						if (null != noteStatus && !noteStatus.isEmpty()) {
							sql += " WHERE " + getNoteStatusSelectionCondition(noteStatus, false);
						}
						sql += ")";
					} else if (controlStatus.equals("N")) {
						// "N" excludes by address, using notes of type '17'.
						sql += " AND adress_forest NOT IN" +
								" (SELECT DISTINCT " + ATTACHED_DATABASE +
								".notesTable.adress_forest FROM " + ATTACHED_DATABASE + ".notesTable" +
								" WHERE " + ATTACHED_DATABASE + ".notesTable.note_type='17')";
					}
				}

				if (sketchType.length() > 0) {
					sql += " AND g_forest_sketch.sketch_type_cd in (" + sketchType + ")";
				}

				if (dateFrom.length() > 0) {
					sql += " AND g_forest_sketch.insert_date >= ?";
					query_args.add(dateFrom);
				}

				if (dateTo.length() > 0) {
					sql += " AND g_forest_sketch.insert_date <= ?";
					query_args.add(dateTo);
				}

				sql += " GROUP BY f_arodes.arodes_int_num";

				Log.d(TAG, "SQL: " + sql);

				Dao<FArodes, Long> farodesDao = getHelper().getDao(FArodes.class);
				String[] query_args_array = new String[query_args.size()];
				query_args.toArray(query_args_array);
				data = new ArrayList<String[]>(farodesDao.queryRaw(sql, query_args_array).getResults());

				mResultSourceDesc = getString(R.string.forestinfo_search_sketch_result_desc);
				mResultSearchType = "tab_forest_info_sketch";

				if (controlStatus != null) {
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '" + ATTACHED_DATABASE + "'");
				}
			} catch (SQLException e1) {
				throw new RuntimeException("Database query error", e1);
			}
		} else if (action == SEARCH_SZAC) {
			// Resolves the chosen district to an address prefix, collects the subarea ids under
			// that prefix, then selects distinct object_ref values from AcLok filtered by year,
			// type and job group.
			String mForestDistrict = bundle.getString("lesn");
			String mYearChecked = bundle.getString("year");
			String mTypeChecked = bundle.getString("type");
			String mOperationTypeValue = bundle.getString("mYearOperator");
			String mJobType = bundle.getString("group");

			if (bundle.containsKey("controlStatus"))
				controlStatus = bundle.getString("controlStatus");

			try {
				if (controlStatus != null) {
					getHelper().getDao(FObjectMeasures.class).queryRaw("ATTACH DATABASE '" + new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(), "notatki").getAbsolutePath() + ".sqlite' AS '" + ATTACHED_DATABASE + "'");
				}

				List<String> mArodsAddressList = new ArrayList<String>();
				String forestDistrictAddress = "";
				boolean forestDistrictFound;
				if (mForestDistrict.length() > 0) {
					// Reads the adress_forest of every row whose arodes_typ_cd is "L-CTWO". The
					// address is split on '-' below.
					List<String[]> lesnyHierarchyFirstLevel = getHelper().getDao(FArodes.class).queryBuilder().selectColumns("adress_forest").where().eq("arodes_typ_cd", "L-CTWO").queryRaw().getResults();
					TextUtils.SimpleStringSplitter lesnyString = new TextUtils.SimpleStringSplitter('-');
					// address prefix: first three parts plus the matching fourth part
					i_for:
					for (String[] values : lesnyHierarchyFirstLevel) {
						// The prefix is rebuilt from scratch for each row, and the loop stops only
						// when the fourth part equals the chosen district. For example,
						// "01-02-03-04-..." with district "04" gives "01-02-03-04-".
						lesnyString.setString(values[0]);
						if (lesnyString.hasNext()) {
							forestDistrictAddress = lesnyString.next() + "-";
						} else {
							forestDistrictAddress = "";
							continue i_for;
						}
						if (lesnyString.hasNext()) {
							forestDistrictAddress += lesnyString.next() + "-";
						} else {
							continue i_for;
						}
						if (lesnyString.hasNext()) {
							forestDistrictAddress += lesnyString.next() + "-";
						} else {
							continue i_for;
						}
						if (lesnyString.hasNext()) {
							String nextChunk = lesnyString.next();
							if (nextChunk.equals(mForestDistrict)) {
								forestDistrictAddress += nextChunk + "-";
								break;
							}
						}
					}
					// Found only when the prefix has exactly four dashes, which happens only after
					// the break. If no row matches, the last row's three-dash prefix remains, data
					// becomes null and the empty-result broadcast is sent.
					forestDistrictFound = !StringUtils.isNullOrEmpty(forestDistrictAddress) && StringUtils.countOccurrences(forestDistrictAddress, '-') == 4;
				} else {
					getHelper().getDao(FArodes.class).queryBuilder().selectColumns("adress_forest").queryRaw().getResults();
					// Without a district the prefix stays empty, so the LIKE pattern "%" below
					// matches every address.
					forestDistrictFound = true;
				}
				if (forestDistrictFound) {
					String sql = "SELECT f_arodes.arodes_int_num FROM f_arodes"
							+ " WHERE adress_forest LIKE ?"
							+ " AND arodes_typ_cd LIKE 'WYDZIEL'";
					if (controlStatus != null) {
						if (controlStatus.equals("C")) {
							sql += " AND adress_forest IN (SELECT DISTINCT " + ATTACHED_DATABASE
									+ ".notesTable.adress_forest FROM " + ATTACHED_DATABASE + ".notesTable WHERE "
									+ ATTACHED_DATABASE + ".notesTable.note_type='8'";
							if (null != noteStatus && !noteStatus.isEmpty()) {
								sql += getNoteStatusSelectionCondition(noteStatus, true);
							}
							sql += ")";
						} else if (controlStatus.equals("N")) {
							sql += " AND adress_forest NOT IN (SELECT DISTINCT " +
									ATTACHED_DATABASE + ".notesTable.adress_forest" +
									" FROM " + ATTACHED_DATABASE + ".notesTable" +
									" WHERE " + ATTACHED_DATABASE + ".notesTable.note_type='8')";
						}
					}
					// The prefix plus '%' is bound as the only parameter, so every subarea address
					// starting with the prefix matches.
					List<String[]> farodes = getHelper().getDao(FArodes.class).queryRaw(sql, forestDistrictAddress + "%").getResults();
					for (int i = 0; i < farodes.size(); i++) {
						// Each id is wrapped in double quotes before the list is handed to in().
						mArodsAddressList.add("\"" + farodes.get(i)[0] + "\"");
					}
					// raw("1") is an always-true first clause. oprations_count counts every clause
					// added, so and(n) can join the last n clauses with AND.
					Where<AcLok, ?> queryLok = getHelper().getDao(AcLok.class).queryBuilder().distinct().selectColumns("object_ref").where().raw("1");
					queryLok.in("object_ref", mArodsAddressList);
					int oprations_count = 2;//raw and in
					if (mYearChecked.length() > 0) {
						if (mOperationTypeValue.equals("=")) {
							queryLok.eq("rok", mYearChecked);
						} else if (mOperationTypeValue.equals(">")) {
							queryLok.gt("rok", mYearChecked);
						} else if (mOperationTypeValue.equals("\u2265")) {
							queryLok.ge("rok", mYearChecked);
						} else if (mOperationTypeValue.equals("<")) {
							queryLok.lt("rok", mYearChecked);
						} else if (mOperationTypeValue.equals("\u2264")) {
							queryLok.le("rok", mYearChecked);
						}
						oprations_count++;//year
					}
					// The type filter is added whenever the extra is non-null, even if it is
					// empty.
					if (mTypeChecked != null) {
						queryLok.eq("typ_szac", mTypeChecked);
						oprations_count++;//type
					}
					if (mJobType.length() > 0) {
						queryLok.eq("gr_czynn", mJobType);
						oprations_count++;//job type group
					}
					if (oprations_count > 1) {
						queryLok.and(oprations_count);
					}
					Log.d(TAG, "SQL: " + queryLok.getStatement());
					// Each row holds one distinct object_ref, which the result phase stores as the
					// referenced id.
					data = new ArrayList<String[]>(queryLok.queryRaw().getResults());

					mResultSourceDesc = getString(R.string.forestinfo_search_szac_result_desc);
					mResultSearchType = "tab_forest_info_szac";

					ArrayList<String> filters = new ArrayList<String>();
					if (!StringUtils.isNullOrEmpty(mYearChecked)) {
						filters.add("rok=" + mYearChecked);
					}
					if (!StringUtils.isNullOrEmpty(mTypeChecked)) {
						filters.add("typ_szac=" + mTypeChecked);
					}
					String filterString = StringUtils.mergeItemsWithChar(filters, ';');
					mResultSearchFilters = StringUtils.isNullOrEmpty(filterString) ? null : filterString;
				} else {
					data = null;
				}
				if (controlStatus != null) {
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '" + ATTACHED_DATABASE + "'");
				}
			} catch (SQLException e1) {
				throw new RuntimeException("Database query error", e1);
			}

		}

		// Empty or null results skip the database writes and go straight to the broadcast without
		// a search id.
		if (data != null && !data.isEmpty()) {
			SQLiteDatabase mlasSQLiteDatabase = getHelper().getSQLiteDatabase();
			Long mlas_selection_counter_id = null;

			// The transaction covers the deletes, the selection row and the item inserts.
			// endTransaction in the finally block commits only if setTransactionSuccessful was
			// reached; otherwise everything rolls back.
			mlasSQLiteDatabase.beginTransaction();
			mResultNew = getString(R.string.forestinfo_search_result_new);
			mResultAppend = getString(R.string.forestinfo_search_result_append);
			mResultIntersect = getString(R.string.forestinfo_search_result_intersect);
			mLastSelectionId = intent.getExtras().getLong("key_last_selection_id");

			SQLiteStatement mlasInsertStatement = null;
			try {
				try {
					Dao<MlasSelection, Long> selectionDao = getHelper().getDao(MlasSelection.class);
					// NEW clears every item and selection, creates one selection and inserts each
					// result id under it. The generated id is read back from the created object.
					if (mResultOption == ForestInfoSearchActivity.SearchResult.NEW) {
						mlasSQLiteDatabase.execSQL("DELETE FROM mlas_selection_integer_item");
						mlasSQLiteDatabase.execSQL("DELETE FROM mlas_selection");
						Date selectionTimestamp = Calendar.getInstance().getTime();
						MlasSelection mlasSelection = new MlasSelection("wydz_pol", "id_adres", DEFAULT_CRS, selectionTimestamp, mResultNew + " " + mResultSourceDesc, mResultSearchType, mResultSearchFilters);
						selectionDao.create(mlasSelection);
						mlas_selection_counter_id = mlasSelection.getSelectionId();
						// The statement is compiled once and re-bound for each row, which avoids
						// parsing the SQL once per id.
						mlasInsertStatement = mlasSQLiteDatabase.compileStatement("INSERT INTO mlas_selection_integer_item (selection_id,referenced_id)  VALUES (?,?)");
						for (String[] s : data) {
							mlasInsertStatement.bindLong(1, mlas_selection_counter_id);
							mlasInsertStatement.bindString(2, s[0]);
							mlasInsertStatement.executeInsert();
						}
					} else if (mResultOption == ForestInfoSearchActivity.SearchResult.APPEND) {
						Date selectionTimestamp = Calendar.getInstance().getTime();
						MlasSelection mlasSelection = new MlasSelection("wydz_pol", "id_adres", DEFAULT_CRS, selectionTimestamp, mResultNew + " " + mResultSourceDesc, mResultSearchType, mResultSearchFilters);
						selectionDao.create(mlasSelection);
						mlas_selection_counter_id = mlasSelection.getSelectionId();
						mlasInsertStatement = mlasSQLiteDatabase.compileStatement("INSERT OR IGNORE INTO mlas_selection_integer_item (selection_id,referenced_id) VALUES (?,?)");
						for (String[] s : data) {
							mlasInsertStatement.bindLong(1, mlas_selection_counter_id);
							mlasInsertStatement.bindString(2, s[0]);
							mlasInsertStatement.executeInsert();
						}
					} else { //podzapytanie, przeciecie
						MlasSelection searchingMlasSelection = selectionDao.queryForId(mLastSelectionId);
						mlas_selection_counter_id = mLastSelectionId;
						String prefix = null;
						if (mResultOption == ForestInfoSearchActivity.SearchResult.INTERSECT) {
							prefix = mResultIntersect;

							// The ids are joined into a comma list written straight into IN (...).
							// For example, rows 5 and 9 give "5,9".
							for (int i = 0; i < data.size(); i++) {
								argsList += data.get(i)[0];
								if (i < data.size() - 1) {
									argsList += ",";
								}
							}
							Cursor c = null;
							// Both INTERSECT and SUBSTRACT read and delete across all rows of
							// mlas_selection_integer_item, with no condition on selection_id.
							c = mlasSQLiteDatabase.query("mlas_selection_integer_item", new String[] { "selection_id" }, "referenced_id IN (" + argsList + ")", null, null, null, null);
							// If any stored item matches, the items not in the results are
							// deleted. If none match, the intersection is empty and every item is
							// deleted.
							if (c.getCount() != 0) {
								mlasSQLiteDatabase.execSQL("DELETE FROM mlas_selection_integer_item WHERE referenced_id NOT IN (" + argsList + ")");
							} else {
								mlasSQLiteDatabase.execSQL("DELETE FROM mlas_selection_integer_item");
							}
						} else if (mResultOption == ForestInfoSearchActivity.SearchResult.SUBSTRACT) {
							prefix = mResultNew;

							for (int i = 0; i < data.size(); i++) {
								argsList += data.get(i)[0];
								if (i < data.size() - 1) {
									argsList += ",";
								}
							}
							Cursor c = null;
							c = mlasSQLiteDatabase.query("mlas_selection_integer_item", new String[] { "selection_id" }, "referenced_id IN (" + argsList + ")", null, null, null, null);
							// SUBSTRACT deletes the stored items that appear in the results and
							// leaves the others. It does nothing when there is no overlap.
							if (c.getCount() != 0) {
								mlasSQLiteDatabase.execSQL("DELETE FROM mlas_selection_integer_item WHERE referenced_id IN (" + argsList + ")");
							}
						}
						// The existing selection row is rewritten with the new description,
						// timestamp, filters and type. It keeps its id, which is the one
						// broadcast.
						searchingMlasSelection.setDescription(prefix + " " + mResultSourceDesc);
						searchingMlasSelection.setSelectionTimestamp(Calendar.getInstance().getTime());
						searchingMlasSelection.setSearchFilters(mResultSearchFilters);
						searchingMlasSelection.setSearchType(mResultSearchType);
						selectionDao.update(searchingMlasSelection);
					}
					mlasSQLiteDatabase.setTransactionSuccessful();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			} finally {
				// Runs after both commit and rollback, so the broadcast and the flag reset follow
				// every attempt to write.
				mlasSQLiteDatabase.endTransaction();

				Intent bResultIntent = new Intent();
				bResultIntent.setAction("pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity.PROCESS_RESPONSE");
				bResultIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The activity reads the selection to show from this extra.
				bResultIntent.putExtra("searchId", mlas_selection_counter_id);

				SharedPreferences taxusPreferences = getSharedPreferences("key_forestinfo_search_preferences", MODE_PRIVATE);

				SharedPreferences.Editor editor = taxusPreferences.edit();
				// The id is also persisted under "forestinfo_search_service_result", so it can be
				// read later without receiving the broadcast.
				editor.putLong("forestinfo_search_service_result", mlas_selection_counter_id);
				editor.commit();

				LocalBroadcastManager.getInstance(this).sendBroadcast(bResultIntent);
				Log.i("sendBroadcast", "sendBroadcast");
				DOING_WORK.set(false);
			}
		} else {
			// Sent when a search found nothing or the SZAC district was not found. It carries no
			// searchId, and the stored selections stay unchanged.
			final Intent responseIntent = new Intent();
			responseIntent.setAction("pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity.PROCESS_RESPONSE");
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
			DOING_WORK.set(false);
		}
	}

	/**
	 * Longer signs are replaced before their single-character parts. For example, ">=5" becomes
	 * "GE5", whereas replacing ">" first would turn it into "GT=5" and then "GTEQ5".
	 */
	private String getSignPlusValue(String val) {
		return val.replace(">=", "GE").replace("<=", "LE").replace("<", "LT").replace(">", "GT").replace("=", "EQ");
	}

	/**
	 * One stored wood search, so SEARCH_WOOD_FILTER must send index 0.
	 */
	public Integer[] getFilterResourcesForWood() {
		return new Integer[] { R.raw.subarea_filter_przelegujace };
	}

	/**
	 * Parallel to getFilterResourcesForPlan by index, so entries must be added in the same order
	 * in both arrays.
	 */
	public Integer[] getFilterDescResources() {
		return new Integer[] { R.string.subarea_filter_odnowienia_result_desc, R.string.subarea_filter_czyszczenia_result_desc, R.string.subarea_filter_trzebieze_result_desc, R.string.subarea_filter_rebnie_result_desc };
	}

	public Integer[] getFilterResourcesForPlan() {
		return new Integer[] { R.raw.subarea_filter_odnowienia, R.raw.subarea_filter_czyszczenia, R.raw.subarea_filter_trzebieze, R.raw.subarea_filter_rebnie };
	}

	/**
	 * Groups subareas by the two-character fields at positions 1 and 4 of adress_forest and
	 * returns (first*100 + second) * 10000000000. For example, "12-34-..." gives 1234 *
	 * 10000000000. More than one group throws. An empty table returns 1. The ORDER BY does not
	 * affect which value comes back.
	 */
	private Long prepareIntNumBaseValue() throws SQLException {
		Long coefficient_base_value;
		String sql_simpleQuery = "SELECT 10000000000 * ((SUBSTR(adress_forest, 1, 2)*100)" +
				" + SUBSTR(adress_forest, 4, 2)) AS int_num_base FROM f_arodes GROUP BY SUBSTR" +
				"(adress_forest, 1, 2), SUBSTR(adress_forest, 4, 2) ORDER BY COUNT(1) DESC" + ";";
		Dao<FArodes, Long> sqlDao = getHelper().getDao(FArodes.class);
		List<String[]> sql_queryResults = sqlDao.queryRaw(sql_simpleQuery).getResults();
		if (sql_queryResults.size() > 1) {
			throw new IllegalStateException("More than one result of INT_NUM base selection.");
		} else if (sql_queryResults.size() == 1) {
			coefficient_base_value = Long.valueOf(sql_queryResults.get(0)[0]);
		} else {
			coefficient_base_value = 1L;
		}
		return coefficient_base_value;
	}

	public Integer[] getFilterDescResourcesForWood() {
		return new Integer[] { R.string.subarea_filter_przelegiwania_result_desc };
	}
	
	/**
	 * Builds an equality test on note_user_type in the attached notes table. The "without status"
	 * string is replaced by an empty value. Single quotes are doubled, so "O'K" becomes 'O''K'.
	 * defaultFlag adds a leading AND for conditions appended after an existing WHERE.
	 */
	public String getNoteStatusSelectionCondition(String status, boolean defaultFlag) {
		String condition = "";
		if (status.equals(getString(R.string.forestinfo_search_note_without_status))) {
			status = "";
		}
		
		if(defaultFlag)
			condition += " AND ";
		condition += ATTACHED_DATABASE + ".notesTable.note_user_type='" +  status.replace("'", "''") + "'";
		
		return condition;
	}
};
