/*
 * Memoizes readText per resource id: after the first successful read, later calls return the
 * stored string; readLines is not cached.
 */
package pl.com.norveno.android.libs.commons.content.res;

import android.content.res.Resources;

import java.util.HashMap;

public class CachedRawResourcesTextReader extends RawResourcesTextReader {

	private final HashMap<Integer, String> cachedData = new HashMap<Integer, String>(16);

	public CachedRawResourcesTextReader(Resources resources,
			String charsetName) {
		super(resources, charsetName);
	}

	@Override
	public String readText(int resourceId) {

		if (cachedData.containsKey(resourceId))
			return cachedData.get(resourceId);

		String resultText = super.readText(resourceId);

		cachedData.put(resourceId, resultText);

		return resultText;
	}
	
	
}
