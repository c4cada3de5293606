/*
 * Upgrades the meta database to version 22. It commits and ends the open transaction, runs each
 * statement of metabase_twentyone_to_twentytwo with newlines flattened to spaces, then begins a
 * new transaction for the caller. Failures are printed and rethrown.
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

public class TwentyOneToTwentyTwoMetaConverter extends MetaDbConverter{

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Only oldVersion is tested, so a database at any version below 22 also runs this script.
        return oldVersion < 22;
    }

    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File oldDbFile, Context context) throws SQLException {

        try{

            db.setTransactionSuccessful();
            db.endTransaction();

            SQLRawResourcesTextReader reader = new SQLRawResourcesTextReader(context.getResources(), "UTF-8");

            List<String> readLines = reader.readLines(R.raw.metabase_twentyone_to_twentytwo);
            for (String line : readLines){
                db.execSQL(line.replace("\n", " "));
            }

            // A transaction is reopened because the caller expects one to still be open when it
            // ends the upgrade.
            db.beginTransaction();

        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }

    }

}
