package pl.com.norveno.android.libs.mlas.toolbar;

/**
 * An item of the map toolbar or the context toolbar: its icon and its title.
 */
public abstract class ToolbarItem {
	public final int imageResId;
	public final int titleResId;

	protected ToolbarItem(int imageResId, int titleResId) {
		this.imageResId = imageResId;
		this.titleResId = titleResId;
	}

	public String getToolName() {
		return getClass().getSimpleName();
	}
}
