/*
 * Screen that records a realization date, status and note text against an existing note,
 * identified by the noteId extra. onCreate loads the note's current values from NotesDatabase and
 * writes them into the views. It then attaches watchers that copy each later edit back into the
 * realizationDate and realizationText fields, while status changes go through a chooser dialog.
 * Save validates those fields, not the views, and writes them with addRecommendation on a worker
 * thread. Afterwards the activity returns result code EDIT_NOTE and finishes.
 */
package pl.com.jalrovia;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import pl.com.jalrovia.sync.models.NoteModel;

public class AddNoteRecommendation extends AppCompatActivity implements View.OnClickListener
{
	
	/**
	 * Result code handed to setResult after a successful save, so the caller can tell the note
	 * changed.
	 */
	static final int EDIT_NOTE = 1;
	@SuppressLint("SimpleDateFormat")
	private final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
	
	Button bSave;
	Button bCancel;
	Bundle extras;
	ProgressDialog progress;
	private final String DATA_PICKER_TAG = "DatePicker";
    private final String NOTE_ID = "noteId";
	private final String EMPTY_STRING = "";
	TextView tvRealizationDate;
	TextView tvRealizationStatus;
	EditText etRealizationContent;
	NoteModel noteDetails;

	/**
	 * Working copies of the form: the setters fill them and Save reads only these, so views and
	 * fields must be kept in step through the setters.
	 */
	private int noteID = 0;
    private String realizationDate = EMPTY_STRING;
    private String realizationStatus = EMPTY_STRING;
	private String realizationText = EMPTY_STRING;
	
	@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility" })
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_note_recommendation);

		bSave = findViewById(R.id.bNoteSave);
		bSave.setOnClickListener(this);

		bCancel = findViewById(R.id.bNoteCancel);
		bCancel.setOnClickListener(this);

		// The note id comes from the launching intent; with no noteId key, getInt yields 0.
		extras = getIntent().getExtras();
        this.noteID = extras.getInt(NOTE_ID);

		// The database is opened just long enough to read the note and is closed before the views
		// are filled.
		NotesDatabase database = new NotesDatabase(this);
		database.open();

		this.noteDetails = database.getNoteDetails(noteID);

		database.close();

		tvRealizationDate = findViewById(R.id.tvRealizationDate);
		tvRealizationDate.setOnClickListener(this);

		tvRealizationStatus   = findViewById(R.id.tvRealizationStatus);
		tvRealizationStatus.setOnClickListener(this);
		
		etRealizationContent = findViewById(R.id.etRecommendationContent);

		// The initial values use updateView true so the views show the stored note; the watchers
		// are attached afterwards, so this first fill does not run through them.
		setRealizationDate(noteDetails.getRealizationDateText(), true);
		setRecommendationStatus(noteDetails.getRealizationStatus());
		setRealizationText(noteDetails.getRecommendationNote(), true);

		// Any change to the date text is mirrored into realizationDate with updateView false;
		// passing true would set the text again from inside afterTextChanged and re-enter this
		// watcher.
		tvRealizationDate.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void afterTextChanged(Editable editable) {
				setRealizationDate(editable.toString(), false);
			}
		});

		etRealizationContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void afterTextChanged(Editable editable) {
				setRealizationText(editable.toString(), false);
			}
		});

		// Fix the text area height once it has been laid out so it fills the space below the status
		etRealizationContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes this run only once; otherwise setLayoutParams
				// below would cause another layout pass and call it again.
				etRealizationContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				// The measured height becomes an explicit height, while the rules pin the field
				// between the status view and the bottom of the parent.
				RelativeLayout.LayoutParams editTextLayoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, etRealizationContent.getHeight());

				editTextLayoutParams.addRule(RelativeLayout.BELOW, R.id.tvRealizationStatus);
				editTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				// 5 dp converted to pixels for the current screen, e.g. 10 px at a density of 2.0.
				int containerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
						getResources().getDisplayMetrics());

				editTextLayoutParams.setMargins(containerPadding, containerPadding, containerPadding,
						containerPadding);

				etRealizationContent.setSingleLine(false);
				etRealizationContent.setLayoutParams(editTextLayoutParams);

				// Stores the current text back without touching the view, which turns a null note
				// text into an empty string.
				setRealizationText(getRealizationText(), false);
			}
		});

	}
	
	public void onClick(View v)
	{
		int viewId = v.getId();
		if (viewId == R.id.bNoteSave)
		{
			// The date is checked before the status, so with both missing only the date message
			// appears; the status check also covers null.
			if(getRealizationDateText().isEmpty()) {
				Toast.makeText(this, R.string.add_recommendation_realization_date_missing, Toast.LENGTH_LONG).show();
				return;
			} else if (getRecommendationStatus() == null || getRecommendationStatus().isEmpty()) {
				Toast.makeText(this, R.string.add_recommendation_status_missing, Toast.LENGTH_LONG).show();
                return;
            }
			// The progress dialog is not cancelable, so the user cannot leave while the worker
			// thread writes the recommendation.
			showProgress();

			// The save runs off the main thread; the dialog is dismissed and the activity finished
			// from this thread only after onSaveRecommendation returns.
			new Thread() {
				public void run()
				{
					onSaveRecommendation();
					progress.dismiss();
					AddNoteRecommendation.this.setResult(EDIT_NOTE);
					AddNoteRecommendation.this.finish();
				};
			}.start();
		}
		else if (viewId == R.id.bNoteCancel)
		{
			finish();
		}
		else if (viewId == R.id.tvRealizationDate)
		{
			// The picker receives the clicked view; any text it places there reaches
			// realizationDate through the date watcher.
			DialogFragment dataPicker = new DatePickerFragmentOld(v);
			dataPicker.show(getSupportFragmentManager(), DATA_PICKER_TAG);
		}
		else if (viewId == R.id.tvRealizationStatus)
		{
			// Status choices are read fresh from the database on every tap.
			NotesDatabase database = new NotesDatabase(this);
			database.open();
			final ArrayList<StatusItem> arrayList = new ArrayList<> (database.getRecommendationStatus());
			database.close();

			final ArrayAdapter<StatusItem> adapter = new ArrayAdapter<> (
					this,
					android.R.layout.simple_list_item_single_choice,
					arrayList);

			// -1 leaves no row checked when the current status matches no item.
			int statusToSelect = -1;

			for (StatusItem item : arrayList) {
				if (item.getStatusText().equals(getRecommendationStatus())) {
					// Ids are mapped to rows by subtracting one, e.g. id 3 checks row 2, which
					// lines up with the list only when the ids run 1, 2, 3 in list order.
					statusToSelect = item.getStatusId() - 1;
					break;
				}
			}

			// No listener is given to setSingleChoiceItems; the ListView click listener set below
			// handles the choice instead.
			final AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.tvStatus))
					.setSingleChoiceItems(adapter, statusToSelect, null)
					.setNegativeButton(getResources().getString(android.R.string.cancel), null)
					.create();

			dialog.getListView().getCheckedItemIds();
			dialog.getListView().setItemsCanFocus(true);
			dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A tap sets the status field and its view at once and closes the dialog, so
					// no confirm button is needed.
					StatusItem item = adapter.getItem(position);
					setRecommendationStatus(item.getStatusText());
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	/**
	 * updateView is false when called from the date watcher, since the view already holds the new
	 * text.
	 */
	private void setRealizationDate(String text, boolean updateView) {
		this.realizationDate = text;

		if (updateView)
			this.tvRealizationDate.setText(this.getRealizationDateText());
	}

    public String getRecommendationStatus() {
	    return this.realizationStatus;
    }

    public void setRecommendationStatus(String status) {
	    this.realizationStatus = status;
        this.tvRealizationStatus.setText(status);
    }

	public String getRealizationDateText() {
		return this.realizationDate;
	}

    public int getNoteID() {
        return this.noteID;
    }

    public void setNoteID(final int noteID) {
        this.noteID = noteID;
    }

	public String getRealizationText() {
		// A null note text is reported as an empty string, so the save always receives a non-null
		// value.
		return realizationText == null ? EMPTY_STRING : realizationText;
	}

	/**
	 * Same contract as setRealizationDate: pass true only when the view must be refreshed, never
	 * from the content watcher.
	 */
	public void setRealizationText(String realizationText, boolean updateView) {
		this.realizationText = realizationText;

		if (updateView)
			this.etRealizationContent.setText(realizationText);
	}
	
	private void showProgress()
	{
		progress = new ProgressDialog(this);
		progress.setMessage(AddNoteRecommendation.this.getString(R.string.adding_notes));
		progress.setCancelable(false);
		progress.show();
	}
	
	/**
	 * Runs on the worker thread started by onClick; the database is opened and closed within this
	 * one call.
	 */
	private void onSaveRecommendation() {
		final NotesDatabase database = new NotesDatabase(this);
		database.open();

		database.addRecommendation(this.getNoteID(), this.getRealizationDateText(), this.getRecommendationStatus(), this.getRealizationText());

		database.close();
	}
}
