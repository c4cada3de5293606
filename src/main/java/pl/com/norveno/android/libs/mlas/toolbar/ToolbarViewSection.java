package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public enum ToolbarViewSection {
	MAP_TOOLS, FOREST_TOOLS;

	/**
	 * Returns <code>ToolbarViewSection</code> instance using {@link #valueOf(String)} or <code>null</code> if str is null or empty.  
	 */
	public static ToolbarViewSection valueOfOrNull(String str) {
		// Non-empty strings that name no constant still make valueOf throw
		// IllegalArgumentException.
		if (StringUtils.isNullOrEmpty(str)) {
			return null;
		} else {
			return ToolbarViewSection.valueOf(str);
		}
	}

}
