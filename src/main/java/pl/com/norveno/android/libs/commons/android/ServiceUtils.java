/*
 * Reports whether a service of the given class runs in the calling app's own process, by scanning
 * every running service the ActivityManager reports.
 */
package pl.com.norveno.android.libs.commons.android;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {

	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	        if (serviceClass.getName().equals(service.service.getClassName()) && service.process.equals(context.getApplicationInfo().packageName))
	            return true;

	    return false;
	}
}
