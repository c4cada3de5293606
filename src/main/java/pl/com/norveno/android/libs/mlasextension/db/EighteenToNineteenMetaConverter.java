/*
 * Upgrades the meta database to version 19 by running, in order, the statements in the raw SQL
 * resource metabase_eighteen_to_nineteen. convert commits and ends the transaction that is open on
 * entry, runs the script outside it, then begins a new transaction so the caller still finds one
 * open. A failure is printed and rethrown.
 */
package pl.com.norveno.android.libs.mlasextension.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;
import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mlasextension.R;

public class EighteenToNineteenMetaConverter extends MetaDbConverter{

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		// Only oldVersion is tested, so a database at any version below 19, such as 15, also gets
		// this step.
		return oldVersion < 19;
	}

	@Override
	public void convert(MetaDatabaseHelper helper, SQLiteDatabase metaDb,
			File oldDbFile, Context context) throws SQLException {
		
		try{

			metaDb.setTransactionSuccessful();
			metaDb.endTransaction();

			SQLRawResourcesTextReader reader = new SQLRawResourcesTextReader(context.getResources(), "UTF-8");

			List<String> readLines = reader.readLines(R.raw.metabase_eighteen_to_nineteen);
			for (String line : readLines){
				// Newlines inside an entry become spaces, so a statement spread over several lines
				// reaches execSQL as one line.
				metaDb.execSQL(line.replace("\n", " "));
			}


			metaDb.beginTransaction();

		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

}
