/*
 * Keeps two independent most-recent-first lists of up to three EPSG codes in private shared
 * preferences, one under the map key and one under the all key. The public methods only pick the
 * key and delegate to the shared private helpers. Each list is stored as one "#"-joined string.
 * setLastPickedCode moves the new code to the front, trims the list to three and saves it with
 * apply(), which updates the in-memory preferences at once and writes to disk in the background.
 * An absent or empty value reads as null.
 */
package pl.com.norveno.android.libs.commons.epsg;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EPSGLastChoicePersister {
	/**
	 * This preference file name differs from the one the encoding persister uses, so the two
	 * stores do not share entries.
	 */
	private static final String PKG_NAME = "pl.com.norveno.android.epsg";
	private static final String LAST_PICKED_CODES_MAP_KEY = "lastPickedCodesMap";
	private static final String LAST_PICKED_CODES_ALL_KEY = "lastPickedCodesAll";

	private static final String SEPARATOR = "#";
	private static final int MAX_LAST_CHOICES = 3;
	
	public static List<String> getLastPickedEPSGCodesForMap(Context ctx) {
		return getLastPickedEPSGCodes(ctx, LAST_PICKED_CODES_MAP_KEY);
	}
	
	public static List<String> getLastPickedEPSGCodesForAll(Context ctx) {
		return getLastPickedEPSGCodes(ctx, LAST_PICKED_CODES_ALL_KEY);
	}
	
	private static List<String> getLastPickedEPSGCodes(Context ctx, String preferenceKey) {
		return parseCodes(ctx
				.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
				.getString(preferenceKey, null));
	}
	
	public static String getLastPickedEPSGCodeForMap(Context ctx) {
		return getLastPickedEPSGCode(ctx, LAST_PICKED_CODES_MAP_KEY);
	}
	
	public static String getLastPickedEPSGCodeForAll(Context ctx) {
		return getLastPickedEPSGCode(ctx, LAST_PICKED_CODES_ALL_KEY);
	}
	
	private static String getLastPickedEPSGCode(Context ctx, String preferenceKey) {
		List<String> lastPickedCodes = parseCodes(ctx
				.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
				.getString(preferenceKey, null));
		// Returns the most recent code, or null when nothing is stored under that key.
		if(lastPickedCodes == null || lastPickedCodes.isEmpty()) {
			return null;
		}
		return lastPickedCodes.get(0);
	}
	
	public static void setLastPickedCodeForMap(Context ctx, String lastPickedCode) {
		setLastPickedCode(ctx, lastPickedCode, LAST_PICKED_CODES_MAP_KEY);
	}
	
	public static void setLastPickedCodeForAll(Context ctx, String lastPickedCode) {
		setLastPickedCode(ctx, lastPickedCode, LAST_PICKED_CODES_ALL_KEY);
	}
	
	private static void setLastPickedCode(Context ctx, String lastPickedCode, String preferenceKey) {
		// This is only a capacity hint; the trim below bounds what is saved.
		int initialSize = 1 + MAX_LAST_CHOICES;
		List<String> codes = getLastPickedEPSGCodes(ctx, preferenceKey);
		if(codes != null) {
			initialSize = codes.size() + 1;
			if(initialSize > MAX_LAST_CHOICES) initialSize = MAX_LAST_CHOICES;
		}
		List<String> newCodes = new ArrayList<String>(initialSize);
		if(codes != null) {
			// Dropping an earlier copy keeps each code only once; for example, stored [A, B, C]
			// with B picked becomes [B, A, C].
			if(codes.contains(lastPickedCode)) {
				codes.remove(lastPickedCode);
			}
			newCodes.add(lastPickedCode);
			newCodes.addAll(codes);
			// For example, stored [A, B, C] with a new D gives [D, A, B, C], which is trimmed to
			// [D, A, B].
			if(newCodes.size() > MAX_LAST_CHOICES) {
				newCodes = newCodes.subList(0, MAX_LAST_CHOICES);
			}
		} else {
			newCodes.add(lastPickedCode);
		}
		ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
		.edit()
		.putString(preferenceKey, serializeCodes(newCodes))
		.apply();	
	}
	
	private static List<String> parseCodes(String codesString) {
		// An empty stored string counts as absent, the same as a missing key.
		if(codesString == null || codesString.isEmpty()) {
			return null;
		}
		String[] codesArray = codesString.split(SEPARATOR);
		List<String> codes = new ArrayList<String>(codesArray.length);
		Collections.addAll(codes, codesArray);
		return codes;
	}
	
	private static String serializeCodes(List<String> codes) {
		StringBuilder codesB = new StringBuilder();
		for(String code : codes) {
			if(codesB.length() > 0) {
				codesB.append(SEPARATOR);
			}
			codesB.append(code);
		}
		return codesB.toString();
	}
}
