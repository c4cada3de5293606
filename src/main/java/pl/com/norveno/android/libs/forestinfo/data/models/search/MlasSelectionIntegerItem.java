/*
 * ORMLite row tying one MlasSelection to one referenced id string; the foreign selection and the
 * plain selectionId share the selection_id column, so only the foreign field writes it.
 */
package pl.com.norveno.android.libs.forestinfo.data.models.search;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MlasSelectionIntegerItem.TABLE_NAME)
public class MlasSelectionIntegerItem {

	public static final String TABLE_NAME = "mlas_selection_integer_item";
	public static final String SELECTION_ID = "selection_id";
	public static final String REFERENCED_ID = "referenced_id";


	/**
	 * This field maps to the selection_id column; selectionId is not persisted, so the column is
	 * declared only once.
	 */
	@DatabaseField(canBeNull = false, columnName = SELECTION_ID, foreign = true)
	private MlasSelection selection;
	/**
	 * With persisted set to false, ORMLite neither stores nor loads this field, so it holds only
	 * what setSelectionId puts there and stays null on rows read from the table.
	 */
	@DatabaseField(canBeNull = false, columnName = SELECTION_ID, persisted = false)
	private Integer selectionId;
	@DatabaseField(canBeNull = false, columnName = REFERENCED_ID)
	private String referencedId;

	/**
	 * ORMLite needs this no-argument constructor to build the objects for rows it reads.
	 */
	public MlasSelectionIntegerItem() {
	}

	public MlasSelectionIntegerItem(String referencedId) {
		super();
		setReferencedId(referencedId);
	}

	public Integer getSelectionId() {
		return selectionId;
	}

	public void setSelectionId(Integer selectionId) {
		this.selectionId = selectionId;
	}

	public String getReferencedId() {
		return referencedId;
	}

	public void setReferencedId(String referencedId) {
		this.referencedId = referencedId;
	}

	public MlasSelection getSelection() {
		return selection;
	}

	public void setSelection(MlasSelection selection) {
		this.selection = selection;
	}

}
