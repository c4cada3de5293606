package pl.com.norveno.android.libs.mlas.activities;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;

/**
 * Base of the AppCompat screens that use the meta database helper: the helper-owning
 * {@link TaxusOrmLiteActivity}, which already is an AppCompat activity.
 */
public abstract class TaxusCompatOrmLiteActivity<H extends OrmLiteSqliteOpenHelper> extends TaxusOrmLiteActivity<H> {
}
