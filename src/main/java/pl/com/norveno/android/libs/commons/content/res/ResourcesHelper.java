/*
 * Looks up Android resources by name rather than by generated id, mainly to map enum constants to
 * string resources. A constant becomes a lower-case key built from its enum's simple name,
 * optionally prefixed by enclosing classes, and that key is resolved to a string in the app's own
 * package. getLocalizedResources returns Resources for another locale without changing the given
 * context.
 */
package pl.com.norveno.android.libs.commons.content.res;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class ResourcesHelper {

	public static enum ResourceType {
		/**
		 * Each constant carries the type name passed to getIdentifier; NULL passes a null type.
		 */
		NULL(null), DRAWABLE("drawable"), STRING("string");
		
		public final String type;
		private ResourceType(String type) { this.type = type; }
	}
	
	public static int getResourceId(Context context, String type, String resourceName) {
		return getResourceId(context.getResources(), context.getPackageName(), type, resourceName);
	}
	
	public static int getResourceId(Context context, ResourceType resourceType, String resourceName) {
		return getResourceId(context.getResources(), context.getPackageName(), resourceType.type, resourceName);
	}

	public static int getResourceId(Resources resources, String packageName, String type, String resourceName) {
		// getIdentifier returns 0 when no such resource exists.
		return resources.getIdentifier(resourceName, type, packageName);
	}

	public static String getResourceName(Context context, int resourceId) {
		return context.getResources().getResourceName(resourceId);
	}
	
	public static String getStringKeyForEnum(Enum<?> enumerator) {
		return getStringKeyForEnum(enumerator, true, true);
	}
	
	public static String getStringKeyForEnum(Enum<?> enumerator, boolean asLowerCase, boolean includeContainingClasses) {
		if (enumerator == null) throw new IllegalArgumentException("Enum value cannot be a null value.");
		
		// getDeclaringClass yields the enum type even for constants with their own class bodies.
		Class<?> enumClass = enumerator.getDeclaringClass();

		String stringKey = String.format("%s.%s", enumClass.getSimpleName(), enumerator.name());
		
		if (includeContainingClasses) {
			String nestedClasses = "";
			Class<?> declaringClass = enumClass.getDeclaringClass();
			// Walks outward through enclosing classes. Example: RED in Outer.Inner.Color gives
			// "Color.RED", gains the prefix "Inner." and then "Outer.Inner.", and ends as
			// "outer.inner.color.red".
			while (declaringClass != null) {
				nestedClasses = String.format("%s.%s", declaringClass.getSimpleName(), nestedClasses);
				declaringClass = declaringClass.getDeclaringClass();
			}
			stringKey = nestedClasses + stringKey;
		}
		// Locale.ENGLISH keeps lower-casing independent of the device locale.
		return asLowerCase ? stringKey.toLowerCase(Locale.ENGLISH) : stringKey;
	}
	
	public static String getStringForEnum(Context context, Enum<?> enumerator) {
		String resourceKey = getStringKeyForEnum(enumerator);
		return getString(context, resourceKey);
	}
		
	public static int getStringIdForEnum(Context context, Enum<?> enumerator) {
		Resources resources = context.getResources();
		String resourceId = getStringKeyForEnum(enumerator);
		return getResourceId(resources, context.getPackageName(), ResourceType.STRING.type, resourceId);
	}
	
	public static String getString(Context context, String resourceId) {
		Resources resources = context.getResources();
		int stringId = getResourceId(resources, context.getPackageName(), ResourceType.STRING.type, resourceId);
		// A missing resource gives null rather than an exception.
		if (stringId == 0) {
			return null;
		}
		return resources.getString(stringId);
	}

	public static Resources getLocalizedResources(Context context, Locale desiredLocale) {
		Configuration conf = context.getResources().getConfiguration();
		// Copied so that setLocale leaves the configuration of the given context's resources
		// unchanged.
		conf = new Configuration(conf);
		conf.setLocale(desiredLocale);
		Context localizedContext = context.createConfigurationContext(conf);
		return localizedContext.getResources();
	}
}
