package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;

/**
 * Work section: the activities planned for the measures of the stand (f_plan_activity).
 */
public class WorkFragment extends ForestInfoTableFragment {

	public WorkFragment() {
		super();
	}

	@Override
	protected String getQuery(ForestInfoActivity forestInfo) {
		return "SELECT f_plan_activity.* FROM f_plan_activity, f_object_measures WHERE f_plan_activity.plan_pos=f_object_measures.plan_pos AND f_object_measures.object_ref=?";
	}
}
