/*
 * Contract for search forms: build a filter bundle, start a search, name its preferences.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.os.Bundle;

public interface SearchFragment {

	void requestSearchResult(Bundle filters);

	Bundle createSearchServiceBundle();

	String getSharedPreferencesName();
}
