package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;

/**
 * Wood stock section: the wood stock positions of the stand (c_wood_pos by address number).
 */
public class WoodStockFragment extends ForestInfoTableFragment {

	public WoodStockFragment() {
		super();
	}

	@Override
	protected String getQuery(ForestInfoActivity forestInfo) {
		return "SELECT * FROM c_wood_pos WHERE addr_nr=?";
	}
}
