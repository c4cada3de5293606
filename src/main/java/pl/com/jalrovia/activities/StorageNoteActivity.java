/*
 * Edits wood storage notes tied to a stock and its sub-stocks. A mode stored in shared preferences
 * decides whether the stock is matched by its WOD value (c_wood_head.stock_nr) or its ROD value
 * (orig_document_nr). In add mode, getStorageData queries the sub-stock rows into list and
 * preselects some of them in selectedPositions; in edit mode, a one-row list is built from the
 * stored note. Tapping the stack view lets NoteStorageList change the selection, and onSaveNote
 * then inserts one note per selected sub-stock or updates the single edited one. Instance state
 * carries the list, the selection and the numbers across recreation.
 */
package pl.com.jalrovia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.jalrovia.NoteStorageList;
import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.SubStock;
import pl.com.jalrovia.TemplatesToPosition;
import pl.com.jalrovia.WoodStockMode;
import pl.com.jalrovia.WoodStockOption;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

public class StorageNoteActivity extends PlanNoteActivity {
	private final static String TAG = StorageNoteActivity.class.getSimpleName();

	private final static int ACTION_SELECT_LIST = 102;
	private final static int ADD_NOTE = 3;
	
    private static final String SELECTED_POSITIONS = "storageListSelectedItems";
    private static final String STORAGE_LIST = "storageList";
    private static final String SUB_STOCK_LIST = "subStockList";
	private static final String ROD = "ROD";
	private static final String WOD = "WOD";
	private static final String STOCK_MODE = "stockMode";
	private static final String WOOD_STOCK_MODE = "forestinfo_woodstock_mode";
	private static final String PREFERENCES_KEY = "key_forestinfo_woodstock_preferences";
	private static final String STOCK_OPTION = "stockOption";
	private static final String SUB_STOCK_STRING = "subStockNr";

	/**
	 * Filled only by setWoodStockMode from preferences; decides which stock number is shown, which
	 * label is shown and which column the query filters on.
	 */
	private WoodStockMode mWoodStockMode;
	/**
	 * ALL or STOCK, taken from the launch extras or from the picker result; when ALL, sub-stocks
	 * with zero stock are also preselected.
	 */
	private WoodStockOption mWoodStockOption;
    String rodNumber = "";
    String wodNumber = "";
    String subStockNr = "";
    int arodes_int_num = 0;
    /**
     * Sub-stock rows. In add mode they come from the query ordered by sub_stock_nr; in edit mode
     * there is exactly one row built from the note.
     */
    ArrayList<SubStock> list = null;
    /**
     * Keyed by the sub-stock number string, with the same number parsed to an int as the value;
     * onSaveNote uses the keys to choose which rows to insert, and the range display uses the
     * values.
     */
    HashMap<String, Integer> selectedPositions = null;
	
	public String getROD() {
		return rodNumber;
	}

	public void setROD(String rodNumber) {
		this.rodNumber = rodNumber;
	}

	public String getWOD() {
		return wodNumber;
	}

	public void setWOD(String wodNumber) {
		this.wodNumber = wodNumber;
	}
	
	public int getArodesIntNum() {
		return arodes_int_num;
	}

	public void setArodesIntNum(int arodes_int_num) {
		this.arodes_int_num = arodes_int_num;
	}
	
	public String getSubStockNr() {
		return subStockNr;
	}

	public void setSubStockNr(String subStockNr) {
		this.subStockNr = subStockNr;
	}
	
	public WoodStockMode getWoodStockMode() {
		return mWoodStockMode;
	}

	/**
	 * Defaults to WOD when the preference is unset; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a WoodStockMode constant name.
	 */
	public void setWoodStockMode(){
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		String woodStockMode = prefs.getString(WOOD_STOCK_MODE, WOD);
		   this.mWoodStockMode = WoodStockMode.valueOf(woodStockMode);
	}
	
	public WoodStockOption getWoodStockOption() {
		return mWoodStockOption;
	}

	public void setWoodStockOption(WoodStockOption option) {
		this.mWoodStockOption = option;
	}
	
	TextView tvStorageNumber, tvStorageStack, tvStorageNumberLabel;
	TextView tvStorageStackSelected;
	@Override
	public void setupControls() {
		super.setupControls();
        tvStorageNumber = this.findViewById(R.id.tvStorageNumber);
        tvStorageNumberLabel = (TextView) this.findViewById(R.id.tvStorageNumberLabel);
        tvStorageStack = (TextView) this.findViewById(R.id.tvStorageStack);
        tvStorageStack.setOnClickListener(this);
        tvStorageStackSelected = this.findViewById(R.id.tvStorageStackSelected);
    }

	@Override
	public void setFields(boolean isEditMode) {
		super.setFields(isEditMode);

		// Must run before the branches below, since both read mWoodStockMode for the label and the
		// number shown.
		setWoodStockMode();

		if (isEditMode){
			// A one-element list lets the edit branch of onSaveNote, which needs list.size() == 1,
			// take sub-stock number and quantities from it.
			list = new ArrayList<SubStock>();
			list.add(new SubStock(noteDetails.getStockNr(), noteDetails.getOrigDocumentNr(), noteDetails.getSubStockNr(),
					noteDetails.getBeginQty(), noteDetails.getStockQty(), noteDetails.getArtNr(), noteDetails.getPlanPos(),
					noteDetails.getPlanTypeCd(), noteDetails.getMeasureCd()));
			setEditModeStorageStack(noteDetails.getStockNr(), noteDetails.getOrigDocumentNr(), noteDetails.getSubStockNr());
			this.setSubStockNr(noteDetails.getSubStockNr());
			selectedPositions = new HashMap<String, Integer>();
			// Sub-stock numbers must parse as integers, otherwise Integer.valueOf throws
			// NumberFormatException.
			selectedPositions.put(noteDetails.getSubStockNr(), Integer.valueOf(noteDetails.getSubStockNr()));
			// Overrides the stock number that setEditModeStorageStack just showed, so the number
			// matches the mode label.
			if (getWoodStockMode() == WoodStockMode.ROD){
				tvStorageNumber.setText(getROD());
			} else
				tvStorageNumber.setText(getWOD());
			tvStorageNumberLabel.setText(mWoodStockMode == WoodStockMode.ROD ? ROD : WOD);
			setPlanPosFields(noteDetails.getPlanPos(), noteDetails.getPlanTypeCd(), noteDetails.getMeasureCd());
		} else {
			//AddMode
			getStorageData();
			getPlanFieldsData(getPlanPosNumber());
		}
	}

	@Override
	public void setSavedFields() {
        // Restores the selection and the rows saved by onSaveInstanceState before any display code
        // below reads them.
        selectedPositions = (HashMap<String, Integer>) extras.getSerializable(SELECTED_POSITIONS);
        list = extras.getParcelableArrayList(SUB_STOCK_LIST);
        if (extras.containsKey("arodes_int_num"))
            setArodesIntNum(extras.getInt("arodes_int_num"));

		if (extras.containsKey(ROD))
			setROD(extras.getString(ROD));

		if (extras.containsKey(WOD))
			setWOD(extras.getString(WOD));

		if (extras.containsKey(STOCK_OPTION))
			setWoodStockOption(WoodStockOption.valueOf(extras.getString(STOCK_OPTION)));

		if (getWoodStockMode() == WoodStockMode.ROD)
			tvStorageNumber.setText(extras.getString(ROD));
		else
			tvStorageNumber.setText(extras.getString(WOD));

		setWoodStockMode();
		tvStorageNumberLabel.setText(mWoodStockMode == WoodStockMode.ROD ? ROD : WOD);
		// A saved sub-stock number means one sub-stock was fixed by the launch extras, so only
		// that row is shown; otherwise the multi-selection view is rebuilt from the restored map.
		if (extras.containsKey(SUB_STOCK_STRING)){
			setSubStockNr(extras.getString(SUB_STOCK_STRING));
			tvStorageStack.setText(list.get(0).getSubStockNr());
		} else {
			disableRecommendation();
			setStorageStackControlForManySubStock();
			setStorageStackViewMultipleItems();
		}

        super.setSavedFields();
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	outState.putInt("arodes_int_num", getArodesIntNum());
    	outState.putString(WOD, getWOD());
    	outState.putString(ROD, getROD());
		outState.putString(STOCK_MODE, String.valueOf(getWoodStockMode()));
		if (getWoodStockOption() != null)
			outState.putString(STOCK_OPTION, String.valueOf(getWoodStockOption()));
    	// Saved only when non-empty, because its presence alone later makes setSavedFields choose
    	// the single sub-stock view.
    	if (getSubStockNr() != null && !getSubStockNr().isEmpty())
    		outState.putString(SUB_STOCK_STRING, getSubStockNr());
		outState.putSerializable(SELECTED_POSITIONS, selectedPositions);
		outState.putParcelableArrayList(SUB_STOCK_LIST, list);
		super.onSaveInstanceState(outState);
	}

	private void getStorageData(){
		String sql = "";
        this.setArodesIntNum(extras.getInt("arodes_int_num"));
    	this.setROD(extras.getString(ROD));
    	this.setWOD(extras.getString(WOD));

		if (extras.containsKey(STOCK_OPTION))
			setWoodStockOption(WoodStockOption.valueOf(extras.getString(STOCK_OPTION)));

        DatabaseOpenHelper databaseOpenHelper = null;
        databaseOpenHelper = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
    	try {
			// ROD mode filters on the head's orig_document_nr and WOD mode on stock_nr; the chosen
			// number is bound as a query argument.
			String paramName = getWoodStockMode() == WoodStockMode.ROD ? "c_wood_head.orig_document_nr" : "c_wood_head.stock_nr";
			String paramValue = getWoodStockMode() == WoodStockMode.ROD ? getROD() : getWOD();
			// Values are bound as query arguments
			List<String> queryArgs = new ArrayList<String>();

			// Rows come from c_wood_pos joined to their head and plan measures, keeping those
			// whose head has the area number or whose measure refers to it. The SELECT column
			// order fixes the indexes read in mapRow.
			sql =  "SELECT c_wood_head.stock_nr,c_wood_head.orig_document_nr,c_wood_pos.sub_stock_nr,c_wood_pos.begin_qty,c_wood_pos.stock_qty,c_wood_pos.art_nr,c_wood_head.plan_pos,f_object_measures.plan_type_cd,f_object_measures.measure_cd FROM c_wood_pos LEFT JOIN c_wood_head ON c_wood_pos.stock_nr=c_wood_head.stock_nr LEFT JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos WHERE (c_wood_head.arodes_int_num=\'"+getArodesIntNum()+"\' OR f_object_measures.object_ref=\'"+ getArodesIntNum() +"\') AND "+ paramName + "=?";
			queryArgs.add(String.valueOf(paramValue));
			// A sub-stock number in the extras narrows the result to that single sub-stock and
			// also marks single selection for setStorageStack.
			if (extras.containsKey(SUB_STOCK_STRING)){
				setSubStockNr(extras.getString(SUB_STOCK_STRING));
				sql += " AND c_wood_pos.sub_stock_nr=?";
				queryArgs.add(String.valueOf(getSubStockNr()));
			}
			sql += " ORDER BY c_wood_pos.sub_stock_nr";
			Dao<FObjectMeasures, Long> dao = databaseOpenHelper.getDao(FObjectMeasures.class);
			GenericRawResults<SubStock> rawResults = dao.queryRaw(sql,
                new RawRowMapper<SubStock>() {
            @Override
            public SubStock mapRow(String[] columnNames, String[] resultColumns)
                    throws SQLException {
            	// Indexes 0 to 8 follow the SELECT list; begin_qty and stock_qty are parsed with
            	// Float.valueOf, the rest kept as strings.
            	SubStock storage = new SubStock(String.valueOf(resultColumns[0]), String.valueOf(resultColumns[1]), String.valueOf(resultColumns[2]), Float.valueOf(resultColumns[3]), Float.valueOf(resultColumns[4]), String.valueOf(resultColumns[5]), String.valueOf(resultColumns[6]), String.valueOf(resultColumns[7]), String.valueOf(resultColumns[8]));
            	return storage;
           	}
           }, queryArgs.toArray(new String[queryArgs.size()]));
           list = new ArrayList<SubStock>(rawResults.getResults());
           if (getWoodStockMode() == WoodStockMode.ROD){
        		tvStorageNumber.setText(getROD());
			} else
        		tvStorageNumber.setText(getWOD());
           // Passes true only when a sub-stock number was taken from the extras above.
           setStorageStack(StringUtils.isNullOrEmpty(getSubStockNr())? false : true);
           // Plan position, type and activity code come from the first row, so list.get(0) needs
           // the query to return at least one row.
           setPlanPosFields(getReducedPlanNumber(Long.valueOf(list.get(0).getPlanPoz())), list.get(0).getPlanType(), list.get(0).getActivityCd());

		} catch (SQLException e) {
			// On failure the query text is logged and list is not replaced.
			Log.d(TAG, sql);
			e.printStackTrace();
		} finally {
			databaseOpenHelper.close();
		}
	}

	/**
	 * Edit mode takes tree_nr as the WOD value and end_nr as the ROD value; both are kept so
	 * either mode can show them.
	 */
	private void setEditModeStorageStack(String tree_nr, String end_nr, String tree_sub_nr){
		setWOD(tree_nr);
		setROD(end_nr);
		tvStorageNumber.setText(tree_nr);
		tvStorageStack.setText(tree_sub_nr);

	}
	
	private void setStorageStack(boolean isExtraPresent){
		if (isExtraPresent){
			tvStorageStack.setText(subStockNr);
			selectedPositions = new HashMap<String, Integer>();
			selectedPositions.put(getSubStockNr(), Integer.valueOf(getSubStockNr()));
			tvStorageNumberLabel.setText(mWoodStockMode == WoodStockMode.ROD ? ROD : WOD);
		} else {
			disableRecommendation();
			setStorageStackControlForManySubStock();
			selectedPositions = new HashMap<String, Integer>();
			// With option ALL every row is preselected, otherwise only rows with stock above zero.
			// For example, quantities 3, 0 and 5 under STOCK give 2 selected out of 3.
			for (SubStock stock : list){
				if (getWoodStockOption() == WoodStockOption.ALL)
					selectedPositions.put(stock.getSubStockNr(), Integer.valueOf(stock.getSubStockNr()));
				else if (stock.getStockQuantity()>0)
					selectedPositions.put(stock.getSubStockNr(), Integer.valueOf(stock.getSubStockNr()));
			}

			setStorageStackViewMultipleItems();
		}
	}

	private void setStorageStackViewMultipleItems(){
		int size = selectedPositions.size();
		// Shows a range from list's first row to the row at index size-1. For example, 3 selected
		// out of 5 rows shows rows 0 to 2, because the query ordered rows by sub-stock number.
		if (size > 1)
			tvStorageStack.setText(getString(R.string.note_for_storage_substock_from)+list.get(0).toString()+getString(R.string.note_for_storage_substock_to)+ list.get(size -1));
		else if (size > 0) {
			// With a single selection that is not the only row, the selected number is shown; when
			// the list holds one row, that row is shown.
			if (list.size() > size)
				tvStorageStack.setText(String.valueOf(selectedPositions.values().toArray()[0]));
			else
				tvStorageStack.setText(list.get(0).toString());
		} else
			tvStorageStack.setText("");

		// Builds the counter as mode label, selected count and list size, for example 2 of 3 after
		// the STOCK preselection above.
		String selected = (mWoodStockMode == WoodStockMode.ROD ? ROD : WOD) +
				getString(R.string.note_empty_sign) +
				size +
				getString(R.string.note_divider) + list.size();
		tvStorageStackSelected.setText(getString(R.string.note_for_storage_substock_control)+selected);
	}

	private void disableRecommendation() {
		this.findViewById(R.id.tvDocumentType).setEnabled(false);
	}

	private void setStorageStackControlForManySubStock(){
		tvStorageStack.setEnabled(true);
		final float scale = getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding: at density 2.0, 5dp gives (int)(10 + 0.5) = 10 px
		// and 25dp gives 50 px.
		int controlLeft = (int) (5 * scale + 0.5f);
		int controlRight = 0;
		int controlTopBottom = (int) (25 * scale + 0.5f);
		tvStorageStack.setPadding(controlLeft, controlTopBottom, controlRight, controlTopBottom);
		tvStorageNumberLabel.setText(mWoodStockMode == WoodStockMode.ROD ? ROD : WOD);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker is recognised by its result code, not the request code, so NoteStorageList
		// must finish with ACTION_SELECT_LIST for the selection to apply.
		if (resultCode == ACTION_SELECT_LIST){
			selectedPositions = new HashMap<String, Integer>();
			selectedPositions.putAll((Map<String, Integer>) data.getSerializableExtra(SELECTED_POSITIONS));
			if (selectedPositions != null){
                int size = selectedPositions.size();
				if (size > 1){
					int min = Integer.MAX_VALUE;
					int max = 0;
					// Finds the lowest and highest selected numbers. For example, {4, 7, 5} shows
					// the range 4 to 7, whatever the order.
					for (Integer i :selectedPositions.values()){
						if (i < min)
							min = i;
						if (i > max)
							max = i;
					}
					tvStorageStack.setText(getString(R.string.note_for_storage_substock_from)+min+getString(R.string.note_for_storage_substock_to)+max);
				} else if (selectedPositions.size() > 0)
					tvStorageStack.setText(String.valueOf(selectedPositions.values().toArray()[0]));
				else
					tvStorageStack.setText("");


				String modeString = getString(R.string.note_empty_sign) + (mWoodStockMode == WoodStockMode.ROD ? ROD : WOD) + getString(R.string.note_empty_sign);

				String option = data.getExtras().getString(STOCK_OPTION);
				// Any option string other than ALL sets STOCK.
				if (option.equals(String.valueOf(WoodStockOption.ALL)))
					mWoodStockOption = WoodStockOption.ALL;
				 else {
					mWoodStockOption = WoodStockOption.STOCK;
				}
				tvStorageStackSelected.setText(getString(R.string.note_for_storage_substock_control)+modeString+getString(R.string.note_empty_sign)+selectedPositions.size()+getString(R.string.note_divider)+list.size());

			}
        }

		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public void onClick(View v){
    	switch (v.getId()) {
    	case R.id.ivAddTemplate:
            Intent intent = new Intent(this, TemplatesToPosition.class);
            intent.putExtra("TemplateType", 3);
            startActivityForResult(intent, 1);
            break;
        case R.id.tvStorageStack:
        	Intent listIntent = new Intent(this, NoteStorageList.class);
            // Sends the full row list plus the current option and selection so the picker can show
            // and change what is ticked.
            listIntent.putParcelableArrayListExtra(STORAGE_LIST, list);
            listIntent.putExtra(STOCK_OPTION, String.valueOf(mWoodStockOption));
            listIntent.putExtra(SELECTED_POSITIONS, selectedPositions);
            startActivityForResult(listIntent, ACTION_SELECT_LIST);
            break;
        default:
            super.onClick(v);
    	}
    }
	@Override
	public int getResourcesLayoutID() {
		return R.layout.note_storage;
	}
	
	public Boolean onSaveNote() {
		NotesDatabase noteDB = new NotesDatabase(this);
		noteDB.open();
		if (getEditedNoteId() >= 0) { // Updating note
			Intent data = new Intent();

			// The edited note is written only when the list holds exactly one row. Otherwise
			// nothing is updated: the exception is thrown and caught right here, leaving only a
			// log entry, and the result intent is still set below.
			if (list.size() == 1) {
				noteDB.editNoteToStorage(getEditedNoteId(),
						getForestAddress(), getNoteContent(),
						getControlDate(), getStatus(),
						getPlanPos(), 
						getPlanType(), 
						getGroupOfActivities(),
						getWOD(), 
						getROD(),
						list.get(0).getSubStockNr(),
						list.get(0).getBeginQuantity(), 
						list.get(0).getStockQuantity(), 
						getNoteType(),
						getRealizationDate(),
						getDateOfTimber(getWOD()));

			} else {
				try {
					throw new IllegalNumberOfEditedStorageNotes();
				} catch (IllegalNumberOfEditedStorageNotes e) {
					Log.e(TAG, "IllegalNumberOfEditedStorageNotes");
					e.printStackTrace();
				}
			}

			if (getEditedNotePosition() >= 0) {
				data.putExtra("notePosition", getEditedNotePosition());
				data.putExtra("noteId", getEditedNoteId());
				data.putExtra("noteAddress", getForestAddress());
				data.putExtra("noteText", getNoteContent());
				data.putExtra("noteDate", getControlDate());
				data.putExtra("noteType", getNoteType());
				data.putExtra("noteStatus", getStatus());
			}
			setResult(EDIT_NOTE, data);
		} else { // Adding new note(s)
            // One timestamp, formatted once per row, gives every note from the same save the same
            // write time.
            Date noteWriteDate = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SQLiteDatabase insertDb = noteDB.getSqlDB();
			// Groups the per-row inserts so they are committed together at endTransaction.
			insertDb.beginTransaction();
			boolean isPresent = false;

			for (SubStock stock : list){
				// Only rows whose sub-stock number is a key in the selection are inserted.
				if (selectedPositions.containsKey(stock.getSubStockNr())){
					noteDB.addNoteToStorage(
							getForestAddress(),
							getNoteContent(),
							getControlDate(),
							getStatus(),
							sdf.format(noteWriteDate),
							getPlanPos(),
							getPlanType(),
							getGroupOfActivities(),
							getWOD(),
							getROD(),
							stock.getSubStockNr(),
							stock.getBeginQuantity(),
							stock.getStockQuantity(),
							stock.getArtNr(),
							isNote(),
							getRealizationDate(),
							getDateOfTimber(getWOD())
					);
					isPresent = true;
				}
			}

			insertDb.setTransactionSuccessful();
			insertDb.endTransaction();
			// No row was selected, so the user is told to pick a sub-stock and false is returned;
			// the empty transaction has already ended.
			if (isPresent == false) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.note_for_storage_select_substock),
								Toast.LENGTH_LONG).show();
					}
				});
				noteDB.close();
				return false;
			}
			// Passes the caller's position back with ADD_NOTE when it was supplied.
			if (extras.containsKey("numberOfNotesPosition")) {
				setResult(ADD_NOTE, (new Intent()).putExtra("numberOfNotesPosition", extras
						.getInt("numberOfNotesPosition")));
			}
			mHandler.post(mNoteAddedResults);
		}
		noteDB.close();
		return true;
	}
	
	/**
	 * Returns the first matching head's orig document date as yyyy-MM-dd, or null when no head
	 * matches, the date is missing or the query fails. Each call opens and closes its own helper,
	 * including once per inserted row.
	 */
	private String getDateOfTimber(String stockNr) {
		DatabaseOpenHelper databaseOpenHelper = null;
		String odd = null;
		try {
			databaseOpenHelper = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
			Dao<CWoodHead, Long> dao = databaseOpenHelper.getDao(CWoodHead.class);
			List<CWoodHead> list = dao.queryForEq("stock_nr", stockNr);
			if (list != null && !list.isEmpty()) {
				Date orig_document_dat = list.get(0).getOrigDocumentDat();
				if (orig_document_dat != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					odd = sdf.format(orig_document_dat);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			databaseOpenHelper.close();
		}
		return odd;
	}

	@SuppressWarnings("serial")
	private class IllegalNumberOfEditedStorageNotes extends Exception{}

	/**
	 * The add-mode call in setFields therefore does nothing here; getStorageData fills the plan
	 * fields from the first queried row instead.
	 */
	@Override
	protected void getPlanFieldsData(long planPos) {
		// Not used in StorageNoteActivity
	}
}
