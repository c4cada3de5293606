/*
 * Stores the last chosen layer tab index in private shared preferences. Reading it falls back to
 * the default-tab integer resource when no index has been saved yet.
 */
package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;

import pl.com.norveno.android.libs.mlas.R;

public class LastLayerTabPersister {
	private static final String PKG_NAME = "pl.com.norveno.android.libs.mlas.layer_tab";
	private static final String TAB_INDEX_KEY = "lastTabIndex";
	
	/**
	 * commit() writes synchronously, so a read made right after this returns sees the new index.
	 */
	public static void saveLastTab(Context context, int tabIndex) {
		context
			.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
			.edit()
			.putInt(TAB_INDEX_KEY, tabIndex)
			.commit();
	}
	
	public static int getLastTab(Context context){
		return context
				.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
				.getInt(
						TAB_INDEX_KEY, 
						context.getResources().getInteger(R.integer.layer_config_default_tab));
	}
}
