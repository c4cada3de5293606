package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;

/**
 * Estimation section: the estimation descriptions of the stand (ac_opispow of its ac_lok rows).
 */
public class SzacFragment extends ForestInfoTableFragment {

	public SzacFragment() {
		super();
	}

	@Override
	protected String getQuery(ForestInfoActivity forestInfo) {
		return "SELECT ac_lok.rok, ac_opispow.* FROM ac_opispow, ac_lok WHERE ac_opispow.lok=ac_lok.lok AND ac_lok.object_ref=?";
	}
}
