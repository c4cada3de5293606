/*
 * Holds one process-wide release version that registerVersion must set exactly once before
 * getVersion is called; a null argument or a second registration throws. wasVersionRegistered and
 * isVersionRegistered let callers test for it without hitting getVersion's IllegalStateException.
 */
package pl.com.norveno.android.libs.commons.android;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public final class AppRelease {

	private static AppReleaseVersion version = null;
	
	public static AppReleaseVersion getVersion() {
		// Read into a local so the null check and the return see the same value.
		AppReleaseVersion result = version;
		if (result == null) throw new IllegalStateException("Release version was not registered!");
		return result;
	}
	
	public static boolean isVersionRegistered(String code) {
		if (wasVersionRegistered() == false) return false;
		return StringUtils.equals(getVersion().code, code, true);
	}
	
	public static synchronized void registerVersion(AppReleaseVersion version) {
		if (version == null) throw new IllegalArgumentException("App version cannot be a null value");
		if (AppRelease.version != null) throw new IllegalArgumentException("App version cannot be registered twice");
		AppRelease.version = version;
	}
	
	public static boolean wasVersionRegistered() {
		return version != null;
	}
	
}
