/*
 * Upgrades a meta database older than version 23 by running each statement of one raw SQL script.
 * It ends the transaction that is open on entry, runs the statements outside it and begins a new
 * transaction before returning.
 */
package pl.com.norveno.android.libs.mlasextension.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mlasextension.R;

public class TwentyTwoToTwentyThreeMetaConverter extends MetaDbConverter {

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		return oldVersion < 23;
	}

	@Override
	public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File oldVersionDbFile, Context context) throws SQLException {
		try {
			// Commits and ends the transaction open on entry, so each statement commits on its
			// own.
			db.setTransactionSuccessful();
			db.endTransaction();

			SQLRawResourcesTextReader reader = new SQLRawResourcesTextReader(context.getResources(), "UTF-8");
			for (String st : reader.readLines(R.raw.metabase_twentytwo_to_twentythree))
				db.execSQL(st.replace("\n", " "));

			db.beginTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
