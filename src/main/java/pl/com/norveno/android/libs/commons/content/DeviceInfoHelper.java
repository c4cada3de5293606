/*
 * Builds tab-indented, newline-separated text reports on the device and the installed app. Device
 * fields come straight from Build, flavor and build type from AppRelease, and the build time from
 * a fixed constant that prepareBuildTimeMessage formats. Lookups that can throw print the stack
 * trace and fall back to a placeholder instead of propagating.
 */
package pl.com.norveno.android.libs.commons.content;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.com.norveno.android.libs.commons.android.AppRelease;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public final class DeviceInfoHelper {

	private static final String TAB_SIGN = "\t";
	private static final String NEW_LINE = "\n";

	public static String prepareDeviceInfo(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// The per-app heap limit in megabytes, as ActivityManager reports it.
		int memoryClassSize = am.getMemoryClass();
		StringBuilder sb = new StringBuilder();
		sb.append(TAB_SIGN).append("Device model: ").append(Build.MODEL).append(NEW_LINE);
		sb.append(TAB_SIGN).append("Device brand: ").append(getDeviceBrand()).append(NEW_LINE);
		sb.append(TAB_SIGN).append("Device product: ").append(getDeviceProduct()).append(NEW_LINE);
		sb.append(TAB_SIGN).append("Supported abis: ").append(getSupportedAbis()).append(NEW_LINE);
		sb.append(TAB_SIGN).append("SDK: ").append(android.os.Build.VERSION.SDK_INT).append(NEW_LINE);
		sb.append(TAB_SIGN).append("OS release version: ").append(Build.VERSION.RELEASE).append(NEW_LINE);
		sb.append(TAB_SIGN).append("OS version: ").append(System.getProperty("os.version")).append(NEW_LINE);
		sb.append(TAB_SIGN).append("Display version: ").append(Build.DISPLAY).append(NEW_LINE);
		// Unlike the other lines, the last one gets no trailing newline.
		sb.append(TAB_SIGN).append("Device Memory Class: ").append(memoryClassSize);

		return sb.toString();
	}

	private static String getSupportedAbis() {
		try {
			// ABIs are joined with ';'; on any exception "unknown" is returned instead.
			return StringUtils.mergeItemsWithChar(Build.SUPPORTED_ABIS, ';');
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "unknown";
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getDeviceProduct() {
		return Build.PRODUCT;
	}

	public static String prepareAppInfo(Context context) {
		StringBuilder sb = new StringBuilder();

		try {
			PackageManager pm = context.getPackageManager();
			// If getPackageInfo throws, nothing has been appended yet, so the method returns an
			// empty string.
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			sb.append(TAB_SIGN).append("Name: ").append(packageInfo.packageName).append(NEW_LINE);
			sb.append(TAB_SIGN).append("Flavor: ").append(getFlavor()).append(NEW_LINE);
			sb.append(TAB_SIGN).append("BuildType: ").append(getBuildType()).append(NEW_LINE);
			sb.append(TAB_SIGN).append("Version Code: ").append(packageInfo.versionCode).append(NEW_LINE);
			sb.append(TAB_SIGN).append("Version Name: ").append(packageInfo.versionName).append(NEW_LINE);
			sb.append(TAB_SIGN).append("Build time: ").append(prepareBuildTimeMessage()).append(NEW_LINE);
			sb.append(TAB_SIGN).append("Build time: ").append(getBuildTime()).append(NEW_LINE);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	public static String getFlavor() {
		try {
			// Before AppRelease.registerVersion has run, getVersion throws IllegalStateException,
			// which is caught so "unknown" is returned.
			return AppRelease.getVersion().flavor;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "unknown";
	}

	public static String getBuildType() {
		try {
			return AppRelease.getVersion().buildType;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "unknown";
	}

	public static String prepareBuildTimeMessage() {
		try {
			// Formats in the default time zone; Z appends the offset, such as +0100.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z");
			return dateFormat.format(new Date(getBuildTime()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "Sincere apologies my friend, something went utterly wrong...";
	}

    public static Long getBuildTime() {
        // A fixed value in milliseconds since the epoch, as passed to Date above.
        return 1706623098717L;
    }
}
