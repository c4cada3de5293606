package pl.com.norveno.android.libs.commons.lang;

import android.text.TextUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for String manipulation
 */
public final class StringUtils {

	/** Empty String, Just a Shorthand for accessing {@code ""} */
	public static final String EMPTY = "";

	/**
	 * Platform line separator, read once at class load.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");

	private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";

	/**
	 * Maps Polish letters to ASCII; 'Ł' and 'ł' must be here because NFD does not decompose them.
	 */
	private static final HashMap<Character, Character> accents = new HashMap<Character, Character>() {

		{
			put('Ą', 'A');
			put('Ę', 'E');
			put('Ć', 'C');
			put('Ł', 'L');
			put('Ń', 'N');
			put('Ó', 'O');
			put('Ś', 'S');
			put('Ż', 'Z');
			put('Ź', 'Z');

			put('ą', 'a');
			put('ę', 'e');
			put('ć', 'c');
			put('ł', 'l');
			put('ń', 'n');
			put('ó', 'o');
			put('ś', 's');
			put('ż', 'z');
			put('ź', 'z');
		}
	};

	public static boolean endsWith(String valueString, String matchText, boolean ignoreCase) {
		return endsWith(valueString, matchText, ignoreCase, Locale.ENGLISH);
	}

	public static boolean endsWith(String valueString, String matchText, boolean ignoreCase, Locale locale) {
		if (valueString == null)
			throw new NullPointerException("Test string cannot be a null reference.");
		// matchText must be non-null; lowercasing uses the given locale so results do not depend
		// on the device default.
		if (ignoreCase) return valueString.toLowerCase(locale).endsWith(matchText.toLowerCase(locale));
		return valueString.endsWith(matchText);
	}

	/**
	 * Compares two strings even if they are {@code null}.
	 */
	public static boolean equals(String str1, String str2) {
		return equals(str1, str2, false);
	}

	/**
	 * Compares two strings even if they are {@code null}.
	 * 
	 * @param ignoreCase
	 *             If set to {@code TRUE} strings' case does not matter on comparison.
	 */
	public static boolean equals(String str1, String str2, boolean ignoreCase) {
		if (str1 == str2) return true;
		// str1 == str2 already handled both null, so a null here means exactly one is null.
		if (str1 == null) return false;
		if (ignoreCase) return str1.equalsIgnoreCase(str2);
		return str1.equals(str2);
	}

	/**
	 * Check if a String is null or empty.
	 * */
	public static boolean isNullOrEmpty(CharSequence value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Counts occurrences of a char 'charToCount' in a string.
	 * 
	 * @param string
	 *             String to be searched.
	 * @param charToCount
	 *             a char to be matched.
	 * @return A number of matches of the char.
	 */
	public static int countOccurrences(String string, char charToCount) {
		if (isNullOrEmpty(string)) return 0;
		int matchesCounter = 0;
		char[] charArray = new char[string.length()];

		string.getChars(0, string.length(), charArray, 0);

		for (int i = 0, arrayLength = charArray.length; i < arrayLength; i++) {
			if (charArray[i] == charToCount) matchesCounter++;
		}

		return matchesCounter;
	}

	/**
	 * Counts occurrences of a string 'matchRegex' in a string.
	 * 
	 * @param string
	 *             String to be searched.
	 * @param matchRegex
	 *             Regex to be matched.
	 * @return A number of matches of the regex.
	 */
	public static int countOccurrences(String string, String matchRegex) {
		// Returns 0 only when both are empty; a null string with a non-null regex or a null regex
		// still reaches the pattern code.
		if (isNullOrEmpty(string) && isNullOrEmpty(matchRegex)) {
			return 0;
		}
		Pattern pattern = Pattern.compile(matchRegex);
		Matcher matcher = pattern.matcher(string);
		int counter = 0;
		while (matcher.find()) {
			counter++;
		}
		return counter;
	}

	/**
	 * Replaces every polish accented letter (both large and small) for the ones form English alphabet; removes diacritical
	 * marks and any other non-ASCII characters.
	 * 
	 * @param string
	 *             String to be simplified.
	 * @return simplified String.
	 */
	public static String simplifyString(String string) {
		// Polish letters are replaced first, then NFD splits other accented letters into base plus
		// mark, and every non-ASCII char, marks included, is removed.
		return Normalizer.normalize(replacePolishAccents(string), Normalizer.Form.NFD).replaceAll(
				"[^\\p{ASCII}]", "");
	}

	/**
	 * Replaces every polish accented letter (both large and small) for the ones form English alphabet.
	 * 
	 * @param string
	 *             String to be simplified from polish accents.
	 * @return simplified String.
	 */
	public static String replacePolishAccents(String string) {
		// Throws on null input.
		char[] s = string.toCharArray();
		for (int k = 0; k < s.length; k++) {
			Character c = accents.get(s[k]);
			if (c != null) {
				s[k] = c;
			}
		}
		return new String(s);
	}

	/**
	 * Splits a string into list of string by a char.
	 * 
	 * @param text
	 *             a string to be split.
	 * @param splitBy
	 *             a char used to split a string.
	 * @return a list of string that were split from the original string.
	 */
	public static ArrayList<String> splitStringByChar(String text, char splitBy) {

		ArrayList<String> parts = new ArrayList<String>();

		// Whitespace-only text yields an empty list.
		if (text == null || isNullOrEmpty(text.trim())) {
			return parts;
		}

		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(splitBy);
		splitter.setString(text.trim());

		while (splitter.hasNext()) {
			String currentValue = splitter.next();
			// Blank parts are skipped, but kept parts are not trimmed: "a, b" split by ',' gives
			// "a" and " b".
			if (!isNullOrEmpty(currentValue.trim())) {
				parts.add(currentValue);
			}
		}

		return parts;
	}

	/**
	 * Returns a copy of the string, with leading and trailing whitespace omitted in case the string is not null.
	 * 
	 * @return string or null if string is null
	 */
	public static String trimIfNotNull(String string) {
		// Empty strings are returned unchanged as well as null.
		if (StringUtils.isNullOrEmpty(string)) return string;
		return string.trim();
	}

	/**
	 * Removes all characters that are invalid for SQLite's db tables and columns.
	 * 
	 * @param string
	 *             given string
	 * @return string without non-alphabetical characters without digits in the beginning
	 */
	public static String removeIllegalDbChars(String string) {
		// Strips leading digits, then any char outside letters, digits and underscore: "12ab-c"
		// gives "abc".
		return string.replaceAll("(^[0-9]+|[^a-zA-Z0-9_])", "");
	}

	/**
	 * Checks whether this string can be used as SQLite table or column name.
	 * 
	 * @param string
	 *             string to check against illegal names.
	 * @return true if string does not contain illegal characters, false if contains
	 */
	public static boolean isStringEligibleForDb(String string) {
		// The first char may be '-', yet '-' is not allowed later.
		return string.matches("^[a-zA-Z_-][a-zA-Z0-9_]*$");
	}

	/**
	 * Normalizes string to database-eligible name. Removes all illegal characters; if it starts with digit, adds 'v' in
	 * front of it.
	 * 
	 * @param string
	 *             string to process
	 * @return database-eligible string
	 */
	public static String normalizeStringForDb(String string) {

		String newName = new String(string);

		// The 'v' goes on before cleaning so removeIllegalDbChars does not strip the leading
		// digits: "12ab" gives "v12ab".
		if (newName.matches(STARTS_WITH_DIGIT_PATTERN)) {
			newName = "v" + newName;
		}

		// Accents are replaced before removal so "ł" becomes "l" instead of being dropped.
		newName = replacePolishAccents(newName);
		newName = removeIllegalDbChars(newName);

		return newName;
	}

	/**
	 * Merges a List of strings to a string, using a char to separate the values.
	 * 
	 * @param list
	 *             list of string to merge
	 * @param joiningCharacter
	 *             a character used to join every string on the list
	 * @return a string with merged list's elements
	 */
	public static String mergeItemsWithChar(List<String> list, char joiningCharacter) {
		return mergeItemsWithString(list, String.valueOf(joiningCharacter));
	}

	/**
	 * Merges a List of strings to a string, using a string to separate the values.
	 * 
	 * @param list
	 *             list of string to merge
	 * @param separator
	 *             string to separate items on the list
	 * @return a string with merged list's elements
	 */
	public static String mergeItemsWithString(List<String> list, String separator) {

		StringBuilder strBuilder = new StringBuilder();
		String listToString;

		if (list == null) return "";

		for (String elem : list) {
			strBuilder.append(elem).append(separator);
		}

		listToString = strBuilder.toString();

		if (!isNullOrEmpty(listToString)) {
			// Cuts the whole separator length, so multi-character separators are removed fully; an
			// empty separator removes nothing.
			listToString = listToString.substring(0, listToString.length() - separator.length());
		} else {
			listToString = "";
		}

		return listToString;

	}

	/**
	 * Merges a List of strings to a string, using a char to separate the values and another char for wrapping these values
	 * 
	 * @param list
	 *             list of string to merge
	 * @param wrappingChar
	 *             character used to wrap string items from the list
	 * @param joiningChar
	 *             character used to join string items from the list
	 * @return a string with merged list's items
	 */
	public static String mergeItemsWithChar(List<String> list, char joiningChar, char wrappingChar) {

		StringBuilder strBuilder = new StringBuilder();
		String listToString;

		if (list == null) return "";

		for (String elem : list) {
			// Each element becomes wrapping+elem+wrapping+joining: ["a","b"] with ',' and '\''
			// gives 'a','b'.
			strBuilder.append(wrappingChar).append(elem).append(wrappingChar).append(joiningChar);
		}

		listToString = strBuilder.toString();

		if (!isNullOrEmpty(listToString)) {
			listToString = listToString.substring(0, listToString.length() - 1);
		} else {
			listToString = "";
		}

		return listToString;

	}

	/**
	 * Merges a Set of strings to a string, using a char to separate the values.
	 * 
	 * @param set
	 *             list of string to merge
	 * @param joiningChar
	 *             a char used to join the same
	 * @return a string with merged set's items
	 */
	public static String mergeItemsWithChar(Set<String> set, char joiningChar) {

		StringBuilder strBuilder = new StringBuilder();
		String listToString;

		if (set == null) return "";

		// Order follows the set's iteration order.
		for (String elem : set) {
			strBuilder.append(elem).append(joiningChar);
		}

		listToString = strBuilder.toString();

		if (!isNullOrEmpty(listToString)) {
			listToString = listToString.substring(0, listToString.length() - 1);
		} else {
			listToString = "";
		}

		return listToString;

	}

	/**
	 * Merges a array of strings to a string, using a char to separate the values.
	 * 
	 * @param list
	 *             list of string to merge
	 * @param joiningChar
	 *             a char used to join the same
	 * @return a string with merged list's items
	 */
	public static String mergeItemsWithChar(String[] list, char joiningChar) {

		StringBuilder strBuilder = new StringBuilder();
		String listToString;

		if (list == null) return "";

		for (String elem : list) {
			strBuilder.append(elem).append(joiningChar);
		}

		listToString = strBuilder.toString();

		if (!isNullOrEmpty(listToString)) {
			listToString = listToString.substring(0, listToString.length() - 1);
		} else {
			listToString = "";
		}

		return listToString;

	}

	/**
	 * Removes diacritical marks from a string.
	 * 
	 * @return string without diacritics
	 */
	public static String removeDiacriticalMarks(String str) {
		String normalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
		return normalizedString.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * Replaces runs of whitespace, dashes or dots by "_" and capitalization is lowered.
	 */
	public static String normalizeWhitespaceAndCapitalization(String str) {
		// Each run becomes one "_": "A  b--c" gives "a_b_c".
		return str.replaceAll("\\s+|\\-+|\\.+", "_").toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Counts occurrence number of a substring in a long string.
	 * 
	 * @param mainText
	 *            string to search in
	 * @param subText
	 *            substring to count
	 * @return number of found substring occurrences
	 */
	public static int countMatches(String mainText, String subText) {
		int noOfMatches;
		// Non-overlapping count from the length removed: "aaaa" and "aa" gives (4-0)/2=2. An empty
		// subText divides by zero.
		noOfMatches = (mainText.length() - mainText.replace(subText, "").length()) / subText.length();
		return noOfMatches;
	}

	/**
	 * Make first letter uppercase and the rest lowercase.
	 */
	public static String makeFirstUppercase(String text) {
		if (isNullOrEmpty(text)) return text;

		// No locale is given, so case conversion uses the device default locale.
		return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
	}

}
