/*
 * Static helper that reports an action bar height for a given context.
 */
package pl.com.norveno.android.view;

import android.content.Context;

public final class ActionBarHelper {
	
	public static int getActionBarHeight(Context context){
		return 0;
	}
}
