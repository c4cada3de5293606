/*
 * Keeps a most-recent-first list of up to three picked encoding codes in private shared
 * preferences, stored as one string joined with "#". setLastPickedCode reads the current list,
 * puts the new code at the front, trims the list to three and writes it back synchronously with
 * commit(). The getters parse the same string. An absent or empty stored value reads as null
 * rather than as an empty list.
 */
package pl.com.norveno.android.libs.commons.encoding;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EncodingLastChoicePersister {
	private static final String PKG_NAME = "pl.com.norveno.android.libs.commons.encoding";	
	private static final String LAST_PICKED_ENCODINGS_KEY = "lastPickedEncodings";
	
	private static final String SEPARATOR = "#";
	private static final int MAX_LAST_CHOICES = 3;
	
	public static List<String> getLastPickedEncodingCodes(Context ctx) {
		return parseCodes(ctx
				.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
				.getString(LAST_PICKED_ENCODINGS_KEY, null));
	}
	
	public static String getLastPickedEncodingCode(Context ctx) {
		List<String> lastPickedCodes = parseCodes(ctx
				.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
				.getString(LAST_PICKED_ENCODINGS_KEY, null));
		if(lastPickedCodes == null || lastPickedCodes.isEmpty()) {
			return null;
		}
		return lastPickedCodes.get(0);
	}		
	
	public static void setLastPickedCode(Context ctx, String lastPickedCode) {
		// This is only a capacity hint for the ArrayList; the trim below is what bounds the stored
		// contents.
		int initialSize = 1 + MAX_LAST_CHOICES;
		List<String> codes = getLastPickedEncodingCodes(ctx);
		if(codes != null) {
			initialSize = codes.size() + 1;
			if(initialSize > MAX_LAST_CHOICES) initialSize = MAX_LAST_CHOICES;
		}
		List<String> newCodes = new ArrayList<String>(initialSize);
		if(codes != null) {
			// Removing an existing copy first keeps each code only once; for example, stored [A,
			// B, C] with C picked becomes [C, A, B].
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
		.putString(LAST_PICKED_ENCODINGS_KEY, serializeCodes(newCodes))
		.commit();		
	}
	
	private static List<String> parseCodes(String codesString) {
		if(codesString == null || codesString.isEmpty()) {
			return null;
		}
		// String.split treats "#" as a regex that matches only itself; a code that contains "#"
		// would come back as two entries.
		String[] codesArray = codesString.split(SEPARATOR);
		List<String> codes = new ArrayList<String>(codesArray.length);
		for(String code : codesArray) {
			codes.add(code);
		}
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
