package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Base of the forest object information tool, offered from both toolbars; the edition says how it starts.
 */
public abstract class ForestObjectInfoToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {

	public ForestObjectInfoToolbarItem() {
		super(R.drawable.forest_info_tool, R.string.forest_object_info);
	}
}
