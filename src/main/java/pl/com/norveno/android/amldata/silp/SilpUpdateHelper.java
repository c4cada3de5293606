/*
 * Deletes previously imported SILP rows for one import type and a range of years, so that a new
 * import can load that range again. removeOldData turns the item's years into the bounds that
 * type's tables compare against. It then runs a fixed series of DELETE statements through
 * execQueryWithDates, deleting dependent rows before the rows they are selected through.
 * getAllSketchesIds separately reads every stored sketch id.
 */
package pl.com.norveno.android.amldata.silp;

import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseWoodUpdateItem;

/**
 * Utils for SILP database conversation
 * 
 */
public class SilpUpdateHelper {

	public static void removeOldData(AMLDatabase db, AMLDatabaseWoodUpdateItem item) throws dorvoza.Exception {
		final String from;
		final String to;

		// The three plan and sketch options filter on plan_year, so their bounds stay bare years.
		// The other options filter on date columns, so the years widen to whole years: from=2019,
		// to=2020 gives "2019-01-01" and "2020-12-31". A null importOption throws
		// NullPointerException here, before anything is deleted.
		if (item.importOption.equals(SilpImportOptions.PLANYPROJ) || item.importOption.equals(SilpImportOptions.PLANY)
				|| item.importOption.equals(SilpImportOptions.SZKICELESNE)) {
			from = String.valueOf(item.from);
			to = String.valueOf(item.to);
		} else {
			from = item.from + "-01-01";
			to = item.to + "-12-31";
		}

		// Options without a case fall to default and delete nothing. Within each case the order
		// matters: every child DELETE finds its rows through a subquery on the parent table, so
		// deleting the parent first would leave that subquery empty and the child rows in place.
		switch (item.importOption) {
		default:
			break;
		// Order positions are picked through their header's ins_dat, so positions go first and the
		// headers after them.
		case ZLECENIA:
			execQueryWithDates(
					db,
					"DELETE FROM rn_zlc_poz_odb WHERE nr_zlc IN (SELECT nr_zlc FROM rn_zlc_odb WHERE ins_dat >= ? AND ins_dat <= ?);",
					from, to);

			execQueryWithDates(db, "DELETE FROM rn_zlc_odb WHERE ins_dat >= ? AND ins_dat <= ?;", from, to);
			break;
		case ZESTAWIENIA:
			execQueryWithDates(
					db,
					"DELETE FROM rn_zest_poz_odb WHERE nr_zst IN (SELECT nr_zst FROM rn_zest_odb WHERE ins_dat >= ? AND ins_dat <= ?);",
					from, to);

			execQueryWithDates(db, "DELETE FROM rn_zest_odb WHERE ins_dat >= ? AND ins_dat <= ?;", from, to);
			break;
		// All four child tables are reached by plan_pos from fc_object_measures in the same year
		// range, so fc_object_measures must be deleted last.
		case PLANYPROJ:
			execQueryWithDates(
					db,
					"DELETE FROM fc_plan_activity WHERE plan_pos IN (SELECT plan_pos FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);
			execQueryWithDates(
					db,
					"DELETE FROM fc_plan_material WHERE plan_pos IN (SELECT plan_pos FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);
			execQueryWithDates(
					db,
					"DELETE FROM fc_plan_goal WHERE plan_pos IN (SELECT plan_pos FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);
			execQueryWithDates(
					db,
					"DELETE FROM fc_plan_info WHERE plan_pos IN (SELECT plan_pos FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);
			execQueryWithDates(db, "DELETE FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?;", from, to);
			break;
		case PLANY:
			execQueryWithDates(
					db,
					"DELETE FROM f_plan_activity WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);
			execQueryWithDates(
					db,
					"DELETE FROM f_plan_material WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);
			execQueryWithDates(
					db,
					"DELETE FROM f_plan_goal WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);
			execQueryWithDates(
					db,
					"DELETE FROM f_plan_info WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);

			// f_inout_desc and f_inout are reached through f_plan_inspection, which is in turn
			// reached through f_object_measures. That two-level chain fixes the order: these two
			// tables, then f_plan_inspection, then f_object_measures.
			execQueryWithDates(
					db,
					"DELETE FROM f_inout_desc WHERE prot_int_num IN (SELECT prot_int_num FROM f_plan_inspection WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?))",
					from, to);
			execQueryWithDates(
					db,
					"DELETE FROM f_inout WHERE prot_int_num IN (SELECT prot_int_num FROM f_plan_inspection WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?))",
					from, to);
			execQueryWithDates(
					db,
					"DELETE FROM f_plan_inspection WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?)",
					from, to);

			execQueryWithDates(db, "DELETE FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?;", from, to);
			break;
		// Three independent header/position pairs, each filtered on its own header date column. In
		// each pair the positions are deleted before their header.
		case MAGAZYN:

			// wood
			execQueryWithDates(
					db,
					"DELETE FROM c_ord_pos WHERE ord_nr IN (SELECT ord_nr FROM c_ord_head WHERE ord_dat >= ? AND ord_dat <= ?);",
					from, to);
			execQueryWithDates(db, "DELETE FROM c_ord_head WHERE ord_dat >= ? AND ord_dat <= ?;", from, to);
			execQueryWithDates(
					db,
					"DELETE FROM c_quitt_pos WHERE quitt_nr IN (SELECT quitt_nr FROM c_quitt_head WHERE quitt_dat >= ? AND quitt_dat <= ?);",
					from, to);
			execQueryWithDates(db, "DELETE FROM c_quitt_head WHERE quitt_dat >= ? AND quitt_dat <= ?;", from, to);
			execQueryWithDates(
					db,
					"DELETE FROM c_wood_pos WHERE stock_nr IN (SELECT stock_nr FROM c_wood_head WHERE wood_dat >= ? AND wood_dat <= ?);",
					from, to);
			execQueryWithDates(db, "DELETE FROM c_wood_head WHERE wood_dat >= ? AND wood_dat <= ?;", from, to);

			break;
		// Every table here is keyed to g_forest_sketch by sketch id, so g_forest_sketch is deleted
		// only at the end of this case.
		case SZKICELESNE:
			execQueryWithDates(
					db,
					"DELETE FROM g_repl_sketch_area WHERE forest_sketch_id IN (SELECT forest_sketch_id FROM g_forest_sketch WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);
			execQueryWithDates(
					db,
					"DELETE FROM g_sketch_adr WHERE forest_sketch_id IN (SELECT forest_sketch_id FROM g_forest_sketch WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);

			// delete pnsw
			execQueryWithDates(
					db,
					"DELETE FROM g_sketch_species_sparea  WHERE sketch_special_area_id IN (select id_ob from szkic_pnsw WHERE id_szkic  IN (SELECT forest_sketch_id FROM g_forest_sketch WHERE plan_year >= ? AND plan_year <= ?))",
					from, to);
			// Must run after the g_sketch_species_sparea delete, whose subquery selects ids from
			// szkic_pnsw.
			execQueryWithDates(
					db,
					"DELETE FROM szkic_pnsw WHERE id_szkic IN (SELECT forest_sketch_id FROM g_forest_sketch WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);

			// delete pol
			execQueryWithDates(
					db,
					"DELETE FROM szkic_pol WHERE id_szkic IN (SELECT forest_sketch_id FROM g_forest_sketch WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);
			// delete lin
			execQueryWithDates(
					db,
					"DELETE FROM szkic_lin WHERE id_szkic IN (SELECT forest_sketch_id FROM g_forest_sketch WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);
			// delete pkt
			execQueryWithDates(
					db,
					"DELETE FROM szkic_pkt WHERE id_szkic IN (SELECT forest_sketch_id FROM g_forest_sketch WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);
			execQueryWithDates(
					db,
					"DELETE FROM g_cut_sketch WHERE forest_sketch_id IN (SELECT forest_sketch_id FROM g_forest_sketch WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);
			execQueryWithDates(
					db,
					"DELETE FROM g_repl_sketch WHERE forest_sketch_id IN (SELECT forest_sketch_id FROM g_forest_sketch WHERE plan_year >= ? AND plan_year <= ?);",
					from, to);
			execQueryWithDates(db, "DELETE FROM g_forest_sketch WHERE plan_year >= ? AND plan_year <= ?;", from, to);
			break;
		}
	}
	
	/**
	 * Returns every forest_sketch_id as a string, in the order the statement steps through the
	 * rows. A database error is only printed, so the caller gets the ids read before it, possibly
	 * an empty list, and never an exception.
	 */
	public static List<String> getAllSketchesIds( AMLDatabase db ){
		List<String> sketchesIds = new ArrayList<String>();		
		
		try {
			Stmt stmt = db.prepare("SELECT forest_sketch_id FROM g_forest_sketch;");
			while ( stmt.step() ){
				sketchesIds.add( stmt.column_string(0) );
			}
		} catch ( dorvoza.Exception e ){
			e.printStackTrace();
		}
		
		return sketchesIds;
	}

	/**
	 * Every query passed here must have exactly two placeholders, the lower bound first and the
	 * upper bound second. If prepare throws, the exception leaves before the try, so there is no
	 * statement to close. Otherwise the statement is closed in finally, even when bind or step
	 * throws.
	 */
	private static void execQueryWithDates(final AMLDatabase db, String query, final String from, final String to)
			throws dorvoza.Exception {
		Stmt stmt;

		stmt = db.prepare(query);

		try {
			stmt.bind(1, from);
			stmt.bind(2, to);

			// A DELETE finishes in one step, so the returned row flag is not needed.
			stmt.step();

		} finally {
			stmt.close();
		}

	}

}
