/*
 * Data of one settings list row: a fixed id and title, plus an icon resource, description, checked
 * state and view type, the last three changeable after creation.
 */
package pl.com.norveno.android.settings;

public class SettingsAdapterItem {

	private final int id;
	private int itemViewType;
	private final String title;
	/**
	 * iconRes and checked are boxed and may hold null, so an item can have no icon or no checked
	 * state.
	 */
	private Integer iconRes;
	private String description;
	private Boolean checked;

	public SettingsAdapterItem(final int id, final int itemViewType, final Integer iconRes, final String title,
			final String description, final Boolean checked) {
		this.id = id;
		this.itemViewType = itemViewType;
		this.title = title;
		this.iconRes = iconRes;
		this.description = description;
		this.checked = checked;
	}

	public int getId() {
		return id;
	}

    public int getItemViewType() {
        return itemViewType;
    }

    public void setItemViewType(int itemViewType) {
        this.itemViewType = itemViewType;
    }

    public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Boolean getChecked() {
		return checked;
	}

	public Integer getIconRes() {
		return iconRes;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Unboxes checked, so it needs a non-null value; getChecked returns the raw Boolean when null
	 * is possible.
	 */
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(final boolean checked) {
		this.checked = checked;
	}
}
