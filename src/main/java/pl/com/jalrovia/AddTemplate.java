/*
 * Lets the user write a template text and assign it a range (a template type), then stores it
 * through NotesDatabase, either as a new template or as an edit of the one whose id came in the
 * extras. On first launch the range options come from the database; on recreation they come from
 * the bundle written by onSaveInstanceState. The label shown in tvTemplatesRange is the only
 * record of the chosen range, and Save turns it back into a type id with getNoteType. When the
 * RANGE_VISIBILYTY key is present, the picker is hidden and range 1 is stored.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class AddTemplate extends Activity implements View.OnClickListener{
	/**
	 * Holds the launch extras or, after recreation, the saved-state bundle. onSaveInstanceState
	 * copies EDITED_TEMPLATE_ID and RANGE_VISIBILYTY into that bundle, so later key checks behave
	 * the same either way.
	 */
	Bundle extras;
	EditText etTemplateContent;
	private static final String TEMPLATE_TYPE = "TemplateType";
	private static final String RANGE_VISIBILYTY = "rangeVisibilyty";
	TextView tvTemplatesRange;
	private static final String EDITED_TEMPLATE_ID = "template_id"; 
	private static final String EDITED_TEMPLATE_CONTENT = "template_content";
	private static final String EDITED_TEMPLATE_TYPE = "template_type"; 
	NotesDatabase db;
	private final static String TEMPLATE_VALUES = "TemplateValues";
	private final static String TEMPLATE_SELECTED_VALUE = "TemplateSelectedValue";
	private final static String TEMPLATE_CONTENT = "TemplateContent";
	/**
	 * Maps a type id to its display label. The iteration order of its values sets the order of the
	 * range dialog; LinkedHashMap keeps the database order when all types are loaded.
	 */
	HashMap<Integer, String> templatesValues;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addtemplate);
		etTemplateContent = findViewById(R.id.etTemplateContent);
		etTemplateContent.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Keep the parent from intercepting touches until the finger is lifted
				if (v.getId() == R.id.etNoteContent) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				// Returning false lets the EditText still handle the touch itself.
				return false;
			}
    	});
		tvTemplatesRange = findViewById(R.id.tvTemplatesRange);
		tvTemplatesRange.setOnClickListener(this);
		
		
		final ImageView bClearTemplate = findViewById(R.id.bClearAddTemplateTemplate);
		bClearTemplate.setOnClickListener(this);	
		
		// The restore path never opens the database; the map, the label and the text all come from
		// the saved bundle.
		if(savedInstanceState != null){

			
			extras = savedInstanceState;
			templatesValues = (HashMap<Integer, String>) extras.getSerializable(TEMPLATE_VALUES);
			tvTemplatesRange.setText(extras.getString(TEMPLATE_SELECTED_VALUE));
			etTemplateContent.setText(extras.getString(TEMPLATE_CONTENT));
			
			
		} else{
			extras = getIntent().getExtras();
			db = new NotesDatabase(this);
			db.open();
			if(extras != null){
				if(extras.containsKey(TEMPLATE_TYPE)){
					// With TEMPLATE_TYPE given, only the types returned for that value are
					// offered, and the label is looked up under the same key.
					templatesValues = new HashMap<Integer, String>(db.getTemplatesTypes(extras.getInt(TEMPLATE_TYPE)));
					tvTemplatesRange.setText(templatesValues.get(extras.getInt(TEMPLATE_TYPE)));
				}
				else{
					templatesValues = new LinkedHashMap<Integer, String>(db.getAllTemplatesTypes());
					// With no preset type, the label defaults to the entry under key 1.
					tvTemplatesRange.setText(templatesValues.get(1));
				}
				// Editing pre-fills the content and replaces the label chosen above with the
				// edited template's own type.
				if(extras.containsKey(EDITED_TEMPLATE_ID)){
					etTemplateContent.setText(extras.getString(EDITED_TEMPLATE_CONTENT));
					tvTemplatesRange.setText(templatesValues.get(extras.getInt(EDITED_TEMPLATE_TYPE)));
				}
			} else{
				templatesValues = new LinkedHashMap<Integer, String>(db.getAllTemplatesTypes());
				tvTemplatesRange.setText(templatesValues.get(1));
			}
			// The connection is closed before any user interaction; Save opens a new one.
			db.close();
		}
		if(extras != null){
			// Only the presence of the key matters here, not its value; the watcher below can show
			// the clear button again once the text changes.
			if(extras.containsKey(RANGE_VISIBILYTY)){
				tvTemplatesRange.setVisibility(View.GONE);
				findViewById(R.id.bClearAddTemplateTemplate).setVisibility(View.GONE);
				findViewById(R.id.tvTemplatesRangeHeader).setVisibility(View.GONE);
			}
		}
		etTemplateContent.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text hides a visible clear button; otherwise a hidden button is shown
				// again.
				if(etTemplateContent.getText().toString().isEmpty() && bClearTemplate.getVisibility() == View.VISIBLE){
					bClearTemplate.setVisibility(View.GONE);
				}
				else if(bClearTemplate.getVisibility() == View.GONE){
					bClearTemplate.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}}
		);


		Button save = findViewById(R.id.bSaveAddTemplate);
		save.setOnClickListener(this);

		Button cancel = findViewById(R.id.bCancelAddTemplate);
		cancel.setOnClickListener(this);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(TEMPLATE_VALUES, this.templatesValues);
		// Stored as a Serializable but read back with getString in onCreate, which works because
		// the value is a String.
		outState.putSerializable(TEMPLATE_SELECTED_VALUE, this.tvTemplatesRange.getText().toString());
		outState.putString(TEMPLATE_CONTENT, etTemplateContent.getText().toString());
		// The edited template's content and type are not copied because the text and the label are
		// already saved above.
		if(extras != null){
			if(extras.containsKey(EDITED_TEMPLATE_ID)){
				outState.putInt(EDITED_TEMPLATE_ID, extras.getInt(EDITED_TEMPLATE_ID));
			}
			if(extras.containsKey(RANGE_VISIBILYTY)){
				outState.putBoolean(RANGE_VISIBILYTY, extras.getBoolean(RANGE_VISIBILYTY));
			}
			super.onSaveInstanceState(outState);
		}

	}
	@Override
	public void onBackPressed() {
		// Tells the caller that nothing was saved; the Cancel button routes through here too.
		setResult(RESULT_CANCELED, null);
		super.onBackPressed();
	}
	@Override
	public void finish() {
		super.finish();
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tvTemplatesRange){
			// Preselects the dialog row whose label matches the current text, ignoring case; -1
			// leaves no row checked.
			int selected = -1;
			String[] listItems = new ArrayList<String>(this.templatesValues.values()).toArray(new String[0]);
			for(int i=0;i<listItems.length;i++){
	    			if(listItems[i].equalsIgnoreCase(tvTemplatesRange.getText().toString())){
	    				selected = i;
	    				break;
	    			}
	    		}
				
			AlertDialog range = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.tvTemplatesRange))
    		.setSingleChoiceItems(listItems, selected, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int item) {
	            	  // Writes the chosen label back into the TextView, which Save later resolves
	            	  // to a type id.
	            	  tvTemplatesRange.setText((String)((AlertDialog) dialog).getListView().getAdapter().getItem(item));
	            	  dialog.dismiss();
	              }
	          })
			.setNegativeButton(getResources().getString(android.R.string.cancel), null)
			.create();
    		range.getListView().getCheckedItemIds();
    		range.getListView().setItemsCanFocus(true);
			range.show();

		}
		else if(v.getId() == R.id.bSaveAddTemplate){
			// Both the content and the range label must be non-empty, or a toast is shown instead
			// of saving.
			if(!etTemplateContent.getText().toString().isEmpty()){	
				if(!tvTemplatesRange.getText().toString().isEmpty()){
					Intent data = new Intent();
					db = new NotesDatabase(this);
					db.open();
					// Defaults to range 1 when the picker is hidden; otherwise the id is looked up
					// from the displayed label.
					int range = 1;
					if(extras == null || !extras.containsKey(RANGE_VISIBILYTY)){
						range = db.getNoteType(tvTemplatesRange.getText().toString());
					}
					// An edit id in the extras selects editTemplate and the EDIT_TEMPLATE result;
					// otherwise a new template is added with ADD_TEMPLATE.
					if(extras != null && extras.containsKey(EDITED_TEMPLATE_ID)){
						db.editTemplate(extras.getInt(EDITED_TEMPLATE_ID), etTemplateContent.getText().toString(), range);
						setResult(TemplatesToPosition.EDIT_TEMPLATE, data);
					}
					else{
						db.addTemplate(etTemplateContent.getText().toString(), range);
						setResult(TemplatesToPosition.ADD_TEMPLATE, data);
					}
					db.close();
					finish();
				}
				else{
					Toast toast = Toast.makeText(getApplicationContext(), "Nie wybrano zakresu", Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else{
				Toast.makeText(this, getResources().getString(R.string.unable_to_add_empty_template), Toast.LENGTH_LONG).show();
			}
		}
		else if(v.getId() == R.id.bClearAddTemplateTemplate){
			etTemplateContent.setText("");
		}
		else if(v.getId() == R.id.bCancelAddTemplate){
			onBackPressed();
		}

	}
}
