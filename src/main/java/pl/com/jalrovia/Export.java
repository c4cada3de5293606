/*
 * Collects export options and a file name, then runs ExportAsyncTask in the background to write
 * the chosen notes to an .xls file. Each option pairs a list of labels with an int index; tapping
 * an option opens a single-choice dialog that updates both the index and the shown label, and the
 * indexes survive recreation through the saved state. Recommendation mode hides the range,
 * structure and header options and locks the character choice. The running task is cancelled when
 * the activity is destroyed.
 */
package pl.com.jalrovia;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.filepicker.TransferFileCapableActivity;

public class Export extends TransferFileCapableActivity implements View.OnClickListener{
	private static final String TAG = "Export";
	Bundle extras;
	/**
	 * The note ids from the extras, passed unchanged to the export task.
	 */
	ArrayList<Integer> list;
	private final static String NOTE_LIST = "note_list",
	IS_RECOMMENDATION_MODE = "is_recommendation_mode",
	NOTE_RANGE = "note_range",
	NOTE_STRUCTURE = "note_structure",
	NOTE_HEADER = "note_header",
	NOTE_CHARACTER = "note_character";
	
	ArrayList<String> noteType;
	ArrayList<String> fileStructure;
	ArrayList<String> header;
	ArrayList<String> character;
	/**
	 * Indexes into noteType, fileStructure, header and character, in that order; each is 0 by
	 * default.
	 */
	int noteRange =0;
	int noteStructure =0;
	int noteHeader =0;
	int noteCharacter =0;
	TextView tvExportNoteRange;
 	TextView tvExportStructure;
 	TextView tvExportHeader;
 	TextView tvExportCharacter;
	EditText etExportFileName;
	ExportAsyncTask exportAsyncTask;
	File file = null;
	boolean isRecommendation = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export);

		if(savedInstanceState != null){
			// Restores the four option indexes from the saved bundle.
			extras = savedInstanceState;
			noteRange = extras.getInt(NOTE_RANGE, 0);
			noteStructure = extras.getInt(NOTE_STRUCTURE, 0);
			noteHeader = extras.getInt(NOTE_HEADER, 0);
			noteCharacter = extras.getInt(NOTE_CHARACTER, 0);
		} else{
			extras = getIntent().getExtras();
		}
		if(extras != null){
			list = extras.getIntegerArrayList(NOTE_LIST);
			isRecommendation = extras.getBoolean(IS_RECOMMENDATION_MODE, false);
			setTitle(
					getString(isRecommendation
							? R.string.tilte_recommendation_export
							: R.string.tilte_noteExport
					)
			);
			// Runs on every creation that has a bundle, restored ones included, setting character
			// to index 1 (recommendation) in recommendation mode and to index 2 (all) otherwise.
			if(isRecommendation) {
			  noteCharacter = 1;
			} else {
			  noteCharacter = 2;
			}
			if(isRecommendation){
				findViewById(R.id.tvExportNoteRangeHeader).setVisibility(View.GONE);
				findViewById(R.id.tvExportNoteRange).setVisibility(View.GONE);
				findViewById(R.id.tvExportStructureHeader).setVisibility(View.GONE);
				findViewById(R.id.tvExportStructure).setVisibility(View.GONE);
				findViewById(R.id.tvExportHeaderHeader).setVisibility(View.GONE);
				findViewById(R.id.tvExportHeader).setVisibility(View.GONE);
			}
		}

		etExportFileName = findViewById(R.id.etExportFileName);

		NotesDatabase db;

		db = new NotesDatabase(this);
		db.open();
		// Entry 0 of the type list is relabelled as the current list, so range index 0 means the
		// notes passed in the extras.
		noteType = new ArrayList<String>(db.getTemplatesTypes());
		noteType.set(0,getString(R.string.export_current_list));
		db.close();

		tvExportNoteRange = findViewById(R.id.tvExportNoteRange);
		tvExportNoteRange.setText(noteType.get(noteRange));	
		tvExportNoteRange.setOnClickListener(this);

		fileStructure = new ArrayList<String>();
		fileStructure.add(getString(R.string.export_columns_with_data));
		fileStructure.add(getString(R.string.export_columns_all));

		tvExportStructure = findViewById(R.id.tvExportStructure);
		tvExportStructure.setText(fileStructure.get(noteStructure));	
		tvExportStructure.setOnClickListener(this);

		header = new ArrayList<String>();
		header.add(getString(R.string.yes));
		header.add(getString(R.string.no));

		tvExportHeader = findViewById(R.id.tvExportHeader);
		tvExportHeader.setText(header.get(noteHeader));	
		tvExportHeader.setOnClickListener(this);

		character = new ArrayList<String>();
		character.add(getString(R.string.export_character_note));
		character.add(getString(R.string.export_character_recommendation));
		character.add(getString(R.string.export_character_all));

		tvExportCharacter = findViewById(R.id.tvExportCharacter);
		tvExportCharacter.setText(character.get(noteCharacter));
		// The character option is disabled in recommendation mode, so its forced value cannot be
		// changed.
		if(isRecommendation){
			tvExportCharacter.setEnabled(false);
		}
		else{
			tvExportCharacter.setEnabled(true);
		}
		tvExportCharacter.setOnClickListener(this);
		final Button save = findViewById(R.id.bSaveExport);
		save.setOnClickListener(this);

		Button cancel = findViewById(R.id.bCancelExport);
		cancel.setOnClickListener(this);
	}  
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putIntegerArrayList(NOTE_LIST, list);
		// Reads the flag from extras again rather than from the isRecommendation field.
		outState.putBoolean(IS_RECOMMENDATION_MODE, extras.getBoolean(IS_RECOMMENDATION_MODE, false));
		outState.putInt(NOTE_RANGE, noteRange);
		outState.putInt(NOTE_STRUCTURE, noteStructure);
		outState.putInt(NOTE_HEADER, noteHeader);
		outState.putInt(NOTE_CHARACTER, noteCharacter);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running export so it does not continue after the activity is gone.
		if(exportAsyncTask != null){
			exportAsyncTask.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tvExportNoteRange)
		{  
			// These dialogs pass a null choice callback and instead set an item-click listener on
			// the list view, which updates the label and the index, then dismisses.
			final ArrayAdapter<String> rangeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, noteType);
			final AlertDialog range = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.tvTemplatesRange))
    			.setSingleChoiceItems(rangeAdapter, noteRange, null)
			.setNegativeButton(getResources().getString(android.R.string.cancel), null)
			.create();
    			range.getListView().getCheckedItemIds();
    			range.getListView().setItemsCanFocus(true);
    			range.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					tvExportNoteRange.setText(rangeAdapter.getItem(position));
	    				noteRange = position;
					range.dismiss();
				}
			});
    			range.show();
		} else if(v.getId() == R.id.tvExportStructure){
			final ArrayAdapter<String> structureAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, fileStructure);
			final AlertDialog structure = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.export_structure))
    			.setSingleChoiceItems(structureAdapter, noteStructure, null)
			.setNegativeButton(getResources().getString(android.R.string.cancel), null)
			.create();
    			structure.getListView().getCheckedItemIds();
    			structure.getListView().setItemsCanFocus(true);
    			structure.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					tvExportStructure.setText(structureAdapter.getItem(position));
	    				noteStructure = position;
					structure.dismiss();
				}
			});
    			structure.show();
		} else if(v.getId() == R.id.tvExportHeader){
			final ArrayAdapter<String> headerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, this.header);
			final AlertDialog header = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.export_header))
    			.setSingleChoiceItems(headerAdapter, noteHeader, null)
			.setNegativeButton(getResources().getString(android.R.string.cancel), null)
			.create();
    			header.getListView().getCheckedItemIds();
    			header.getListView().setItemsCanFocus(true);
    			header.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					tvExportHeader.setText(headerAdapter.getItem(position));
	    				noteHeader = position;
					header.dismiss();
				}
			});
    			header.show();
		} else if(v.getId() == R.id.tvExportCharacter){
			final ArrayAdapter<String> characterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, this.character);
			final AlertDialog character = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.export_notes_character))
    			.setSingleChoiceItems(characterAdapter, noteCharacter, null)
			.setNegativeButton(getResources().getString(android.R.string.cancel), null)
			.create();
    			character.getListView().getCheckedItemIds();
    			character.getListView().setItemsCanFocus(true);
    			character.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					tvExportCharacter.setText(characterAdapter.getItem(position));
	    				noteCharacter = position;
					character.dismiss();
				}
			});
    			character.show();
		}
		else if(v.getId() == R.id.bCancelExport)
		{
			onBackPressed();
		} else if(v.getId() == R.id.bSaveExport)
		{    
			// An empty file name blocks the export and shows a toast.
			if(!etExportFileName.getText().toString().isEmpty()){
				this.export();
			} else{
    				Toast.makeText(this, getString(R.string.export_put_file_name), Toast.LENGTH_LONG).show();
			}
    		}
	}

	private void export() {
		// Always appends ".xls", so a name like "notes" produces "notes.xls".
		String filePattern = etExportFileName.getText().toString() + ".xls";
		String notesRange = tvExportNoteRange.getText().toString();
		Log.d(TAG,"Exporting notes");
		// Only one export runs at a time; pressing Save while a task is still pending or running
		// does nothing.
		if(exportAsyncTask == null || exportAsyncTask.getStatus() == AsyncTask.Status.FINISHED){
			// Header index 0 ("yes") becomes true, and any non-zero structure index (all columns)
			// becomes true; the range is passed both as an index and as its label. This local
			// shadows the field until it is assigned below.
			ExportAsyncTask exportAsyncTask = new ExportAsyncTask(
				Export.this,
				filePattern,
				list,
				noteRange,
				noteHeader == 0,
				noteStructure != 0,
				noteCharacter,
				notesRange,
				true
			);
			this.exportAsyncTask = exportAsyncTask;
			exportAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
		}
	}
	
}
