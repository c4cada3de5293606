package pl.com.norveno.android.libs.commons.lang;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class LowercaseInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Uppercase letters only trigger the conversion; once one is found the whole range
		// start..end is lowercased.
		int targetIndex = start;

		while (targetIndex < end) { // Skip chars when no conversion is needed
			if (Character.isUpperCase(source.charAt(targetIndex))) { // Found upper case string, will convert
				// The copy covers only the inserted range, not dest, so spans and offsets line up
				// from index 0.
				char[] v = new char[end - start];
				TextUtils.getChars(source, start, end, v, 0);
				String newStr = new String(v).toLowerCase();

				// A Spanned source keeps its spans; a plain String would drop them.
				if (source instanceof Spanned) { // CharSequence has to be copied if contains spans, to preserve these spans
					SpannableString sp = new SpannableString(newStr);
					TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
					return sp;
				} else {
					return newStr;
				}
			} else { // Skip of not upper case
				targetIndex++;
			}
		}

		// Null tells the framework to accept the source unchanged, so text with no uppercase is
		// never copied.
		return null;
	}
}
