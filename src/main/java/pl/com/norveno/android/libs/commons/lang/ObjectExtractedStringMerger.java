/*
 * Joins strings pulled from each element of a list or array, separated by one char. A
 * caller-supplied ValueExtractor maps every element to its string; each overload appends the value
 * and then the separator in iteration order, then cuts the final separator.
 */
package pl.com.norveno.android.libs.commons.lang;

import java.util.List;

/**
 * Merges properties extracted from objects when extracting method is used.
 * 
 * @param <T>
 *            Type of objects
 */
public class ObjectExtractedStringMerger<T> {

	public interface ValueExtractor<T> {

		public String extractValue(T t);
	}

	public String mergeItemsWithChar(List<T> list, char joiningChar, ValueExtractor<T> extractor) {

		StringBuilder strBuilder = new StringBuilder();
		String listToString;
		String valueExtracted;

		if (list == null) return "";

		for (T elem : list) {
			valueExtracted = extractor.extractValue(elem);
			strBuilder.append(valueExtracted).append(joiningChar);
		}

		listToString = strBuilder.toString();

		if (!StringUtils.isNullOrEmpty(listToString)) {
			// Cuts the single trailing separator: values "a" and "b" with ',' build "a,b," and
			// return "a,b". An empty input builds nothing and falls to the else branch, returning
			// an empty string.
			listToString = listToString.substring(0, listToString.length() - 1);
		} else {
			listToString = "";
		}

		return listToString;
	}

	public String mergeItemsWithChar(T[] list, char joiningChar, ValueExtractor<T> extractor) {

		StringBuilder strBuilder = new StringBuilder();
		String listToString;
		String valueExtracted;

		if (list == null) return "";

		for (T elem : list) {
			valueExtracted = extractor.extractValue(elem);
			strBuilder.append(valueExtracted).append(joiningChar);
		}

		listToString = strBuilder.toString();

		if (!StringUtils.isNullOrEmpty(listToString)) {
			listToString = listToString.substring(0, listToString.length() - 1);
		} else {
			listToString = "";
		}

		return listToString;
	}

}
