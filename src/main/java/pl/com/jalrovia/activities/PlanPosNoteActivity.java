/*
 * Plan note editor with a second text field (noteSilpContent) and a yes/no flag (sendToSilp), both
 * saved with the note and kept in instance state. The text comes from note details, saved extras,
 * typing, a template picker with its own request code, or a copy of the main note content. When
 * the field is not blank, the copy needs a second click within 4 seconds. setNoteSilpContent keeps
 * the field, the edit text and the clear button in step, so setupControls must have found those
 * views first.
 */
package pl.com.jalrovia.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.TemplatesToPosition;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

public class PlanPosNoteActivity extends PlanNoteActivity implements View.OnClickListener {

	private static final String TAG = PlanPosNoteActivity.class.getSimpleName();
	private static final String SEND_TO_SILP = "sendToSilp";
	private static final String NOTE_SILP_CONTENT = "planSilpContent";
	
	TextView tvNoteSendToSilp;
	EditText etNoteSilpContent;
	ImageView bClearNoteSilpText, bCopyContent;
	/**
	 * Defaults are "no" and an empty text.
	 */
	boolean sendToSilp = false;
	String noteSilpContent = "";

	/**
	 * Overload that also sets the flag; the three-argument base version leaves the flag untouched.
	 */
	public void setPlanPosFields(String planPos, String planType,
			String groupOfActivities, boolean sendToSilp) {
		super.setPlanPosFields(planPos, planType, groupOfActivities);
		setSendToSilp(sendToSilp);
	}

	/**
	 * Needs tvNoteSendToSilp from setupControls; the label shows the yes or no string.
	 */
	public void setSendToSilp(boolean sendToSilp){
		this.sendToSilp = sendToSilp;
		this.tvNoteSendToSilp.setText( sendToSilp ? R.string.yes : R.string.no);
	}
	
	@Override
	protected void getPlanFieldsData(long planPosNumber) {
		DatabaseOpenHelper databaseHelper = new DatabaseOpenHelper(
				extras.getString("dbPath"), 17);
		String query = "";
		try {
			// Same lookup as the base, but a found row also resets the send flag to false through
			// the four-argument overload.
			query = "SELECT plan_type_cd,measure_cd FROM f_object_measures JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref WHERE adress_forest=?"
					+ " AND plan_pos=" + planPosNumber;
			Dao<FObjectMeasures, String> dao = databaseHelper
					.getDao(FObjectMeasures.class);
			GenericRawResults<String[]> fObjectMeasuresRawResults = dao
					.queryRaw(query, String.valueOf(getForestAddress()));
			String[] fObjectMeasuresResults = fObjectMeasuresRawResults
					.getFirstResult();

			if (fObjectMeasuresResults != null)
				setPlanPosFields(getReducedPlanNumber(planPosNumber),
						fObjectMeasuresResults[0], fObjectMeasuresResults[1], false);
		} catch (SQLException e) {
			Log.d(TAG, query);
			e.printStackTrace();
		} finally {
			databaseHelper.close();
		}
	}
	
	@Override
	public int getResourcesLayoutID() {
		return R.layout.note_plan_pos;
	}
	
	@Override
	public void setSavedFields() {
		super.setSavedFields();
		// The flag is restored without setSendToSilp, so its label is not refreshed here; note
		// that onSaveInstanceState in this class stores SEND_TO_SILP.
		sendToSilp = extras.getBoolean(SEND_TO_SILP);
		// The text is restored only when its key is present; otherwise the "" default stays.
		if (extras.containsKey(NOTE_SILP_CONTENT)) {
			setNoteSilpContent(extras.getString(NOTE_SILP_CONTENT),true);
		}
	}
	
	@Override
	public void setFields(boolean fromDetails) {
		super.setFields(fromDetails);
		if (fromDetails) {
			// The flag is true only when the note's status equals TO_SEND, and the stored text is
			// pushed into the edit text.
			setPlanPosFields(
					noteDetails.getPlanPos(), 
					noteDetails.getPlanTypeCd(),
					noteDetails.getMeasureCd(), 
					NoteModel.SilpSendStatus.TO_SEND.equals(NoteModel.getNoteSilpSendStatus(noteDetails)));
			setNoteSilpContent(noteDetails.getNoteSilpContent(),true);
		}
	}
	
	public String getNoteSilpContent() {
		return noteSilpContent;
	}
	
	/**
	 * The TextWatcher passes false, since calling setText from inside it would fire the watcher
	 * again. Null or empty text hides the clear button; anything else shows it.
	 */
	public void setNoteSilpContent(String noteSilpContent, boolean refreshEditText) {
		this.noteSilpContent = noteSilpContent;
		if(refreshEditText)
			etNoteSilpContent.setText(noteSilpContent);

		if (noteSilpContent == null || noteSilpContent.isEmpty()) {
			this.bClearNoteSilpText.setVisibility(View.GONE);
		} else {
			this.bClearNoteSilpText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(NOTE_SILP_CONTENT, getNoteSilpContent());
		outState.putBoolean(SEND_TO_SILP, sendToSilp);
	}
	
	/**
	 * Request code for the second template picker, kept apart from code 1 so its result reaches
	 * the branch below.
	 */
	protected static final int ACTION_SELECT_TEMPLATE_FOR_SILP = 111;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Super runs first so the base can handle its own request codes.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTION_SELECT_TEMPLATE_FOR_SILP) {
			// USE_TEMPLATE carries a chosen template, which is appended to the SILP text, then
			// the view scrolls to the field and focuses it.
			if (resultCode == USE_TEMPLATE) {
				// The template is appended with no separator: "abc" plus "def" gives "abcdef".
				setNoteSilpContent(getNoteSilpContent()
					+ data.getExtras().getString("Template"), true);
				((ScrollView) this.findViewById(R.id.scrollView)).scrollTo(0,
						etNoteSilpContent.getBottom());
				etNoteSilpContent.requestFocus();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		 if (v.getId() == R.id.ivAddTemplateSilp) {
			// Same template type 2 as the main picker, but the request code routes the result to
			// the second field.
			Intent dialog = new Intent(this, TemplatesToPosition.class);
			dialog.putExtra("TemplateType", 2);
			//wywolanie do schowka templatek silp
			startActivityForResult(dialog, ACTION_SELECT_TEMPLATE_FOR_SILP);
		} else if(v.getId() == R.id.ivNoteSilpClear) {
			// Clearing also refreshes the edit text and hides the clear button.
			setNoteSilpContent("",true);
		} else if(v.getId() == R.id.tvNoteSendToSilp) {
			// "Yes" is index 0 and "no" is index 1; the current flag picks the preselected item.
			CharSequence[] yesNoItems = new CharSequence[] {
					getString(R.string.yes),
					getString(R.string.no) };
			
			AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle(R.string.tvSendToSilp)
					.setSingleChoiceItems(yesNoItems, sendToSilp ? 0 : 1, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int position) {
									// Picking index 0 sets yes, and the dialog closes at once;
									// cancel leaves the flag unchanged.
									PlanPosNoteActivity.this.setSendToSilp(position == 0);
									dialog.dismiss();
								}
							})
					.setNegativeButton(getResources().getString(android.R.string.cancel),
							null).create();

			alert.getListView().getCheckedItemIds();
			alert.getListView().setItemsCanFocus(true);
			alert.show();			
		} else if(v.getId() == R.id.ivCopyContent) {
			// The main note content replaces the second text only when shouldCopySilpContent
			// allows it.
			if (shouldCopySilpContent())
				setNoteSilpContent(getNoteContent(),true);
		}

		// Every click also reaches the base handler after the branches above.
		super.onClick(v);
	}
	/**
	 * Time in milliseconds of the last refused copy click; null until the first refusal.
	 */
	private Long lastCopySilpContentClick;
	/**
	 * Sprawdza czy podjęto drugie kliknięcie próby zastąpienia treści w polu
	 * etNoteSilpContent zawartością etNoteContent w ciągu 4 sekund od ostatniego kliknięcia. Tylko
	 * wtedy, lub gdy pole etNoteSilpContent jest puste, zwraca {@code true}
	 */
	private boolean shouldCopySilpContent() {

		// Blank text, null or only whitespace, copies at once. Otherwise the copy goes ahead only
		// within 4000 ms of the last refusal. The time is recorded only on a refusal: refused at
		// 0, a click at 3000 copies, and a click at 5000 is refused again and records 5000. A copy
		// does not reset it, so a refusal at 0 then clicks at 1000 and 2000 both copy.
		if (getNoteSilpContent() == null || getNoteSilpContent().trim().length() <= 0)
			return true;
		else {
			if (lastCopySilpContentClick != null && System.currentTimeMillis() - lastCopySilpContentClick <= 4000) {
				return true;
			} else {
				Toast.makeText(this, R.string.tvCopySilpContentWarning, Toast.LENGTH_LONG).show();
			}
			lastCopySilpContentClick = System.currentTimeMillis();
			return false;
		}
	}
	
	@Override
	public Boolean onSaveNote() {
		NotesDatabase notesDB = new NotesDatabase(this);
		notesDB.open();
		
		if (getEditedNoteId() >= 0) {// jesli edytujemy notatke to robimy update
										// bez tworzenia kontrolek
			Intent returnIntent = new Intent();
			// The edit passes the flag and text, and the returned extras add noteSilpState, worked
			// out from the flag alone.
			notesDB.editNoteToPlan(getEditedNoteId(), getForestAddress(),
					getNoteContent(), getControlDate(), getStatus(),
					getPlanPos(), getPlanType(), getGroupOfActivities(),
					getNoteType(),getRealizationDate(), sendToSilp, getNoteSilpContent());
			if (getEditedNotePosition() >= 0) {
				returnIntent.putExtra("notePosition", getEditedNotePosition());
				returnIntent.putExtra("noteId", getEditedNoteId());
				returnIntent.putExtra("noteAddress", getForestAddress());
				returnIntent.putExtra("noteText", getNoteContent());
				returnIntent.putExtra("noteDate", getControlDate());
				returnIntent.putExtra("noteType", getNoteType());
				returnIntent.putExtra("noteStatus", getStatus());
				returnIntent.putExtra("noteSilpState",
						NoteModel.getNoteSilpSendStatus(null,null,sendToSilp));
			}
			setResult(EDIT_NOTE, returnIntent);
		} else {
			// A new note stores the flag and text too, then posts the added callback.
			notesDB.addNoteToPlan(getForestAddress(), getNoteContent(),
					getControlDate(), getStatus(), getPlanPos(),
					getPlanType(), getGroupOfActivities(), isNote(),getRealizationDate(), sendToSilp,
					getNoteSilpContent());
			mHandler.post(mNoteAddedResults);
		}
		notesDB.close();
		return true;
	}
	
	@Override
	public void setupControls() {
		// Super runs first so tvPlan exists before the views of this class are set up.
		super.setupControls();
		
		etNoteSilpContent = this.findViewById(R.id.etNoteSilpContent);
		
		etNoteSilpContent.setOnTouchListener(new View.OnTouchListener() {
			@Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (v.getId() == R.id.etNoteSilpContent) {
                    // While the field is touched, the parent is told not to take the touch so the
                    // field can scroll its own text, and this is undone on ACTION_UP. The action
                    // is masked so that pointer index bits don't affect the match.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (ev.getAction()&MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }

                // Returning false lets the edit text still handle the event itself.
                return false;
            }
            
        });
		etNoteSilpContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Keeps the field in step with typing without writing back into the edit text.
				setNoteSilpContent(s.toString(),false);
			}
		});
		
		ViewTreeObserver vto = etNoteSilpContent.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override 
		    public void onGlobalLayout() { 
		    	// Removed on the first layout so the resize below runs once.
		    	etNoteSilpContent.getViewTreeObserver().removeOnGlobalLayoutListener(this); 

		        // Fixes the height to the measured one at first layout, below the send label and
		        // aligned to the parent bottom. The 5 dp margins are turned into pixels, e.g. 10
		        // px at density 2.
		        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, etNoteSilpContent.getHeight());
		        lp.addRule(RelativeLayout.BELOW, R.id.tvNoteSendToSilp);
		        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		        
		        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
						getResources().getDisplayMetrics());
		        lp.setMargins(margin, 0, margin, margin);
		        etNoteSilpContent.setSingleLine(false);
		        
		        etNoteSilpContent.setLayoutParams(lp);
		        // Reapplied without touching the text so the clear button matches the current
		        // content.
		        setNoteSilpContent(getNoteSilpContent(),false);
			} 
		});
		
		this.bClearNoteSilpText = findViewById(R.id.ivNoteSilpClear);
		this.bClearNoteSilpText.setOnClickListener(this);
		
		this.bCopyContent = (ImageView) findViewById(R.id.ivCopyContent);
		this.bCopyContent.setOnClickListener(this);
		
		// The inherited bTemplate field is pointed at the second template button.
		bTemplate = (ImageView) this.findViewById(R.id.ivAddTemplateSilp);
		bTemplate.setOnClickListener(this);
		
		this.tvNoteSendToSilp = this.findViewById(R.id.tvNoteSendToSilp);
		this.tvNoteSendToSilp.setOnClickListener(this);
	}
	
	@Override
	protected boolean noteContentAlignParentBottom() {
		return false;
	}
}
