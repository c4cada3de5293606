package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;

/**
 * Plan project section: the measures of the plan project (fc_object_measures by the stand's internal number, as the data tabs join them).
 */
public class PlanProjectFragment extends ForestInfoTableFragment {

	public PlanProjectFragment() {
		super();
	}

	@Override
	protected String getQuery(ForestInfoActivity forestInfo) {
		return "SELECT * FROM fc_object_measures WHERE object_ref=?";
	}
}
