/*
 * Abstract base screen for entering or editing a forest note or recommendation: it fills the form
 * from an existing database row, from launch extras or from saved instance state, keeps each
 * backing string field in step with its view, and hands saving to a subclass through onSaveNote.
 * onCreate binds the views, loads data through setFields or setSavedFields, applies extra
 * overrides and only then attaches text watchers, so the first programmatic texts don't echo back
 * through them. The same bundle keys are written in onSaveInstanceState and read on restore. The
 * note-type id and the isNote flag together tell whether the document is a plain note or a
 * recommendation.
 */
package pl.com.jalrovia.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.com.jalrovia.AppType;
import pl.com.jalrovia.DatePickerFragmentOld;
import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.StatusItem;
import pl.com.jalrovia.notetypes.NoteType;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.norveno.android.libs.commons.data.StringArrayCreator;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Subclasses provide setupControls and onSaveNote. They may override noteContentAlignParentBottom
 * to change how the content field is placed.
 */
public abstract class NoteActivity extends AppCompatActivity implements View.OnClickListener, SaveNoteListener {

    /**
     * konstanty
     */
    protected static final String SORT_NOTES_LIST = "sortList";
    protected static final String NOTE_ADDRES_FORREST = "noteAddress";
    /**
     * Only this key is read and written here for the forest address, both in launch extras and in
     * saved state. NOTE_ADDRES_FORREST holds a different string.
     */
    private static final String ADDRES_FORREST = "addressForest";
    protected static final String NOTE_DATE = "noteDate";
    protected static final String NOTE_STATUS = "noteStatus";
    protected static final String NOTE_CONTENT = "noteText";
    protected static final String DATABASE_PATH = "dbPath";
    protected static final String SEPARATOR = "     ";
    protected static final String EMPTY_STRING = "";
    protected static final String NOTE_TYPE = "noteType";
    protected static final String IS_NOTE = "isNote";
    protected static final String KEY_APP_TYPE = "key_app_type";


    protected static final String TEMPLATE_TYPE = "TemplateType";

    /**
     * Key from bundle to storing template text
     */
    protected static final String TEMPLATE = "Template";
    /**
     * Holds the database id of the note being edited. setFields loads that row only when the key
     * is present in the launch extras.
     */
    protected static final String EDITED_NOTE_ID = "noteId";
    protected static final String EDITED_NOTE_POSITION = "notePosition";
    protected static final String NOTE_RECOMENDATION_DATE = "realizationDate";

    protected static final int EDIT_NOTE = 1;

    /**
     * stała identyfikująca aktywność wyboru wzorca
     */
    protected static final int ACTION_SELECT_TEMPLATE = 1;

    /**
     * nadpisać id używanego layout
     * @return int id
     */
    @Override
    public int getResourcesLayoutID() {
        return R.layout.note_taksacja;
    }

    /**
     * stała identyfikująca aktywność użycia wzorca
     */
    protected static final int USE_TEMPLATE = 4;


    /**
     * kontrolki z layout
     */
    ImageView bTemplate, bClearNoteText, bClearRealizationDate, bClearNoteStatus;
    TextView tvDocumentType, tvRealizationDate, tvControlDate, tvForestAddress, tvStatus;
    EditText etNoteContent;
    Button bSave, bCancel;


    /**
     * typ dokumentu: notatka, zalecenie
     */
    String documentType = "";
    /**
     * data realizacji zalecenia
     */
    String realizationDate = "";
    /**
     * adresleśny
     */
    String forestAddress = "";
    /**
     * data wykonania notatki
     */
    String controlDate = "";
    /**
     * status notatki
     */
    String status = "";
    /**
     * treść notatki
     */
    String noteContent = "";

    /**
     * id typu notatki - źle nazwane
     */
    int noteType = -1;
    /**
     * A value of -1 means a new note. setSavedFields treats only values above zero as an edit when
     * picking the title.
     */
    int editedNoteId = -1;
    int editedNotePosition = -1;

    /**
     * pole przechowujące szczegóły notatki NoteModel
     */
    protected NoteModel noteDetails;

    /**
     * pole przechowujące dodatkowe dane z Activity
     */
    protected Bundle extras;

    /**
     * Kept as a field so the save thread started in onClick can dismiss the dialog that
     * showProgress created.
     */
    ProgressDialog progress;
    /**
     * Assigned in onCreate, so mNoteAddedResults must not run before onCreate has run.
     */
    Context context;

    final Handler mHandler = new Handler();

    final Runnable mNoteAddedResults = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(context, getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
        }
    };

    public String getForestAddress() {
        return this.forestAddress;
    }

    public void setForestAddress(String forestAddress) {
        this.forestAddress = forestAddress;
        // The view is written together with the field, so this must not be called before onCreate
        // has looked up tvForestAddress.
        this.tvForestAddress.setText(forestAddress);
    }

    public String getControlDate() {
        return controlDate;
    }

    /**
     * With updateField false only the field is stored; the text watcher uses this when the view
     * already shows the text. With true, an empty or null value is replaced by today's date and
     * the view is updated.
     */
    public void setControlDate(String controlDate, boolean updateField) {
        if (!updateField) {
            this.controlDate = controlDate;
        } else {
            if (StringUtils.isNullOrEmpty(controlDate)) {
                final Calendar c = Calendar.getInstance();

                // Calendar months start at 0, hence the plus one. For example index 2 becomes 3,
                // which is padded to "03", and day 7 becomes "07", giving the yyyy-MM-dd shape
                // that SIMPLE_DATE_FORMAT also produces.
                int month = (c.get(Calendar.MONTH) + 1);
                String monthText;
                if (month > 9)
                    monthText = Integer.toString(month);
                else
                    monthText = "0" + month;

                int day = c.get(Calendar.DAY_OF_MONTH);
                String dayText = day > 9 ? Integer.toString(day) : "0" + Integer.toString(day);

                this.controlDate = c.get(Calendar.YEAR) + "-" + monthText + "-" + dayText;
            } else {
                this.controlDate = controlDate;
            }
            tvControlDate.setText(getControlDate());
        }
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
        this.tvStatus.setText(status);

        // The clear button shows only while a status is set, so clearing through bClearNoteStatus
        // also hides the button.
        if (status.isEmpty()) {
            bClearNoteStatus.setVisibility(View.GONE);
        } else {
            bClearNoteStatus.setVisibility(View.VISIBLE);
        }

    }

    public String getNoteContent() {
        return noteContent;
    }

    /**
     * updateView false is used by the text watcher, which already has the new text. Setting the
     * EditText again from there would fire the watcher again.
     */
    public void setNoteContent(String noteContent, boolean updateView) {
        this.noteContent = noteContent;

        if (updateView)
            this.etNoteContent.setText(noteContent);

        // This visibility check runs whether or not the view was updated, so typing or clearing
        // the text toggles the clear icon.
        if (noteContent.isEmpty()) {
            bClearNoteText.setVisibility(View.GONE);
        } else {
            bClearNoteText.setVisibility(View.VISIBLE);
        }
    }

    public int getEditedNoteId() {
        return editedNoteId;
    }

    public void setEditedNoteId(int editedNoteId) {
        this.editedNoteId = editedNoteId;
    }

    public int getEditedNotePosition() {
        return editedNotePosition;
    }

    public void setEditedNotePosition(int editedNotePosition) {
        this.editedNotePosition = editedNotePosition;
    }

    public int getSimpleNoteType() {
        return this.noteType;
    }

    /**
     * Returns the note type. For a simple note it returns the id of the simple note type.
     * Otherwise it translates the identifier of the note type into the identifier of the
     * corresponding recommendation type.
     *
     * @return ID of the simple note type or the corresponding ID of the recommendation type.
     */
    public int getNoteType() {

        // -1 means no type has been chosen yet, and it is returned unchanged rather than looked
        // up.
        if (this.noteType == -1) {
            return this.noteType;
        }

        // noteType always holds the note-type id, so for a recommendation it is mapped to the
        // paired recommendation id. onSaveInstanceState saves this mapped value, and
        // setNoteType(int) maps it back on restore.
        if (!isNote) {
            return NoteType.findTypeByNoteId(this.noteType).recommendationTypeId;
        }

        return this.noteType;
    }

    /**
     * Check if there is simple note, not recommendation.
     *
     * @return true if there is simple note.
     */
    public boolean isNote() {
        return this.isNote;
    }

    /**
     * Accepts either kind of id. A match as a recommendation id marks the document as a
     * recommendation; otherwise the id is looked up as a note id and the document is marked as a
     * note. Either way the stored value is the note-type id.
     */
    public void setNoteType(int noteTypeId) {
        NoteType noteType = NoteType.findTypeByRecommendationId(noteTypeId);
        isNote = false;
        if (noteType == null) {
            noteType = NoteType.findTypeByNoteId(noteTypeId);
            isNote = true;
        }

        this.noteType = noteType.noteTypeId;
    }

    /**
     * Changes only the flag, leaving the stored type id as it was, so getNoteType changes its
     * mapping for the same id.
     */
    public void setNoteType(boolean isNote) {
        this.isNote = isNote;
    }
    /**
     * Starts as true, so a form with no type information acts as a plain note.
     */
    private boolean isNote = true;

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
        tvDocumentType.setText(documentType);

        // The choice is made by comparing the label with the note label; any other text counts as
        // a recommendation.
        if (documentType.equals(getString(R.string.notes_document_type_note))) {
            tvRealizationDate.setVisibility(View.GONE);
            findViewById(R.id.tvRealizationDateHeader).setVisibility(View.GONE);
            setNoteType(true);
        } else {
            tvRealizationDate.setVisibility(View.VISIBLE);
            // Clearing the view also clears realizationDate through the watcher once onCreate has
            // attached it. During onCreate that watcher is not yet attached, so callers set the
            // date after this call.
            tvRealizationDate.setText("");
            findViewById(R.id.tvRealizationDateHeader).setVisibility(View.VISIBLE);
            setNoteType(false);
        }
    }

    public String getRealizationDateText() {
        return realizationDate;
    }

    public String getRealizationDate() {
        // An empty text is turned into null here, while getRealizationDateText keeps the empty
        // string.
        return realizationDate.isEmpty() ? null : realizationDate;
    }

    private void setRealizationDate(String realizationDate, boolean updateView) {
        this.realizationDate = realizationDate;

        if (updateView)
            this.tvRealizationDate.setText(getRealizationDateText());

        if (realizationDate.isEmpty()) {
            bClearRealizationDate.setVisibility(View.GONE);
        } else {
            bClearRealizationDate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts as FULL and is replaced only when the extras carry KEY_APP_TYPE.
     */
    protected AppType mAppType = AppType.FULL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getResourcesLayoutID());

        context = this;

        // Called before any view is looked up and before extras is set, so whatever a subclass
        // does here cannot read either yet.
        setupControls();

        tvDocumentType = findViewById(R.id.tvDocumentType);
        tvDocumentType.setOnClickListener(this);

        tvRealizationDate = (TextView) findViewById(R.id.tvRealizationDate);
        tvRealizationDate.setOnClickListener(this);

        tvForestAddress = (TextView) findViewById(R.id.tvNoteForestAddress);
        //disable field to edit
        tvForestAddress.setEnabled(false);

        tvControlDate = (TextView) findViewById(R.id.tvNoteControlDate);
        tvControlDate.setOnClickListener(this);

        tvStatus = (TextView) findViewById(R.id.tvNoteStatus);
        tvStatus.setOnClickListener(this);

        etNoteContent = findViewById(R.id.etNoteContent);
        // While a finger is on the content field the parent is asked not to steal the touch, so
        // the field can scroll its own text. On ACTION_UP the parent is released again. Returning
        // false lets the EditText handle the event as usual.
        etNoteContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.etNoteContent) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        bClearRealizationDate = (ImageView) findViewById(R.id.bClearRealizationDate);
        bClearRealizationDate.setOnClickListener(this);
        bClearNoteStatus = (ImageView) findViewById(R.id.bClearNoteStatus);
        bClearNoteStatus.setOnClickListener(this);
        bClearNoteText = (ImageView) findViewById(R.id.ivNoteClear);
        bClearNoteText.setOnClickListener(this);

        bSave = findViewById(R.id.bNoteSave);
        bSave.setOnClickListener(this);

        bCancel = (Button) findViewById(R.id.bNoteCancel);
        bCancel.setOnClickListener(this);

        bTemplate = findViewById(R.id.ivAddTemplate);
        bTemplate.setOnClickListener(this);

        //jeżeli aktywnośc nie jest uruchomiona po raz pierwszy
        if (savedInstanceState != null) {

            // After a restart the saved state takes the place of the intent extras, so every later
            // containsKey check below reads the saved values.
            extras = savedInstanceState;
            setSavedFields();

        } else {

            //pobierz Bundle z aktywności
            extras = getIntent().getExtras();

            //jeżeli activity została wywołana jako modyfikacja istniejacej notatki
            setFields(extras.containsKey(EDITED_NOTE_ID));
        }


        // These overrides run after the fields are filled. setNoteType(int) may set isNote from
        // the id lookup, and the IS_NOTE check that follows then overrides that flag, so an
        // explicit flag wins.
        if (extras.containsKey(NoteActivity.NOTE_TYPE)) {
            setNoteType(extras.getInt(NoteActivity.NOTE_TYPE));
        }

        if (extras.containsKey(NoteActivity.IS_NOTE)) {
            setNoteType(extras.getBoolean(NoteActivity.IS_NOTE));
        }

        if (extras.containsKey(NoteActivity.NOTE_RECOMENDATION_DATE)) {
            // Only the field is set here. The visible date is written by setFields or
            // setSavedFields, or left empty.
            setRealizationDate(extras.getString(NoteActivity.NOTE_RECOMENDATION_DATE), false);
        }

        if (extras.containsKey(NoteActivity.EDITED_NOTE_POSITION)) {
            setEditedNotePosition(extras.getInt(NoteActivity.EDITED_NOTE_POSITION));
        }

        if (extras.containsKey(KEY_APP_TYPE)) {
            // AppType.valueOf throws IllegalArgumentException if the stored name matches no
            // constant. In LITE mode the status row and its clear button are hidden.
            mAppType = AppType.valueOf(extras.getString(KEY_APP_TYPE));
            if (mAppType.toString().equals(AppType.LITE.toString())) {
                bClearNoteStatus.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                findViewById(R.id.tvNoteStatusHeader).setVisibility(View.GONE);
            }
        }

        // The watchers are attached only after the initial fill, so they react only to later
        // changes such as a date picker result, a clear or the user typing. Each passes false so
        // the view is not written back.
        tvRealizationDate.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                setRealizationDate(s.toString(), false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        tvControlDate.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                setControlDate(s.toString(), false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        etNoteContent.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                setNoteContent(s.toString(), false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Runs once, on the first layout pass, and then removes itself. It fixes the field's
        // height at its measured value and places it below the status row, with 5dp margins
        // converted to pixels.
        etNoteContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                etNoteContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        etNoteContent.getHeight());
                layoutParam.addRule(RelativeLayout.BELOW, R.id.tvNoteStatus);

                if (noteContentAlignParentBottom())
                    layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                // The bottom margin is applied only when the field is pinned to the parent's
                // bottom; otherwise it is 0.
                layoutParam.setMargins(margin, margin, margin, noteContentAlignParentBottom() ? margin : 0);

                etNoteContent.setSingleLine(false);
                etNoteContent.setLayoutParams(layoutParam);

                // Re-applies the current content without touching the view, which refreshes the
                // clear icon's visibility after the layout change.
                setNoteContent(getNoteContent(), false);
            }
        });
    }

    /**
     * Subclasses can return false to leave the content field unpinned from the bottom.
     */
    protected boolean noteContentAlignParentBottom() {
        return true;
    }

    /**
     * Restores the form from extras after a restart. Each key is applied only when present, so a
     * missing key leaves that field at its default.
     */
    @Override
    public void setSavedFields() {

        if (extras.containsKey(ADDRES_FORREST))
            setForestAddress(extras.getString(ADDRES_FORREST));

        if (extras.containsKey(NOTE_DATE))
            setControlDate(extras.getString(NOTE_DATE), true);

        if (extras.containsKey(NOTE_STATUS))
            setStatus(extras.getString(NOTE_STATUS));

        if (extras.containsKey(NOTE_CONTENT))
            setNoteContent(extras.getString(NOTE_CONTENT), true);

        //jeżeli pole przchowania informacje o id edytowanej notatki zawiera wartość
        if (extras.containsKey(EDITED_NOTE_ID)) {

            setEditedNoteId(extras.getInt(EDITED_NOTE_ID));

            // onSaveInstanceState writes -1 for a new note, so this branch keeps the "add" title
            // for new notes and the "edit" title for stored ones.
            if (extras.getInt(EDITED_NOTE_ID) > 0) {
                setTitle(getString(R.string.action_edit_note));
            } else {
                setTitle(getString(R.string.action_add_note));
            }
        }


        //jeżeli przekazano informację, czy dokument jest notatką
        if (extras.containsKey(IS_NOTE)) {

            //jezeli to notatka
            if (extras.getBoolean(IS_NOTE)) {

                // IS_NOTE is always written by onSaveInstanceState, so after a restore the
                // document type is always set again here.
                setDocumentType(getString(R.string.notes_document_type_note));

            } else {

                setDocumentType(getString(R.string.notes_document_type_recomendation));
                tvRealizationDate.setVisibility(View.VISIBLE);
                tvRealizationDate.setText("");
                findViewById(R.id.tvRealizationDateHeader).setVisibility(View.VISIBLE);

                if (extras.containsKey(NOTE_RECOMENDATION_DATE)) {
                    // This must come after setDocumentType, which empties the realization-date
                    // view. The saved date is then written back with updateView true.
                    setRealizationDate(extras.getString(NOTE_RECOMENDATION_DATE), true);
                }
            }
        }
    }

    @Override
    public void setFields(boolean editedNote) {

        //jeżeli activity została wywołana jako modyfikacja istniejacej notatki
        if (editedNote) {

            //to wypełnij pola danymi z notatki
            setTitle(getString(R.string.action_edit_note));

            setEditedNoteId(extras.getInt(EDITED_NOTE_ID));

            //pobierz szczegóły notatki
            NotesDatabase db = new NotesDatabase(this);
            db.open();
            noteDetails = db.getNoteDetails(getEditedNoteId());
            db.close();

            // A type id that resolves as a note id marks a plain note; any other id is shown as a
            // recommendation.
            boolean isCode = NoteType.findTypeByNoteId(noteDetails.getNoteType()) != null;

            setDocumentType(getString(isCode ? R.string.notes_document_type_note : R.string.notes_document_type_recomendation));

            // Runs after setDocumentType, whose boolean setNoteType call set only the flag. This
            // call resets both the stored id and the flag from the loaded type.
            setNoteType(noteDetails.getNoteType());

            // Set after setDocumentType because that call empties the realization-date view.
            setRealizationDate(noteDetails.getRecommendationDateText(), true);

            setForestAddress(noteDetails.getAddressForest());

            // The check date from the row is formatted as yyyy-MM-dd, the same shape
            // setControlDate builds for today.
            setControlDate(new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(noteDetails.getCheckDate()), true);
            setStatus(noteDetails.getNoteUserType());

            setNoteContent(noteDetails.getNoteText(), true);

        } else {

            setTitle(R.string.action_add_note);

            setDocumentType(getString(R.string.notes_document_type_note));
            setForestAddress(extras.getString(ADDRES_FORREST));
            // A null date makes setControlDate fill in today's date.
            setControlDate(null, true);

        }
    }

    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Writes every key that setSavedFields and onCreate read back, so a rotation keeps the
        // form and the edit id.
        outState.putString(KEY_APP_TYPE, mAppType.toString());
        outState.putString(ADDRES_FORREST, getForestAddress());
        outState.putString(NOTE_DATE, getControlDate());
        outState.putString(NOTE_STATUS, getStatus());
        outState.putString(NOTE_CONTENT, getNoteContent());

        outState.putInt(EDITED_NOTE_ID, getEditedNoteId());
        outState.putInt(EDITED_NOTE_POSITION, getEditedNotePosition());

        outState.putBoolean(IS_NOTE, isNote());
        // NOTE_TYPE is left out while no type is chosen, so on restore setNoteType(int) is not
        // called with -1.
        if (getNoteType() != -1)
            outState.putInt(NOTE_TYPE, getNoteType());
        outState.putString(NOTE_RECOMENDATION_DATE, getRealizationDateText());

        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps the last nine characters of the decimal number. For example 1234567890123 has 13
     * digits, substring(4) runs, and the result is "567890123". A number with fewer than nine
     * characters gives a negative start index, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    protected String getReducedPlanNumber(long planNumber) {
        String planNumberString = String.valueOf(planNumber);

        // redukcja do ostatnich cyfr numeru planu
        return planNumberString.substring(planNumberString.length() - 9);
    }

    /**
     * funckja wywoływana po powrocie z okna wybirania wzorca
     * @param requestCode kod zwrotny
     * @param resultCode kod rezultatu
     * @param data dodatkowe dane
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ACTION_SELECT_TEMPLATE) {
            if (resultCode == USE_TEMPLATE) {
                // The template text is appended to the end of the current content, not inserted at
                // the cursor. The view is updated, and the scroll view is then moved to the bottom
                // so the added text is visible.
                setNoteContent(getNoteContent() + data.getExtras().getString(TEMPLATE), true);
                ((ScrollView) findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_DOWN);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Obsługa kliknięć kontrolek formularza notatki
     *
     * @param v Widok
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();

        // Both date fields share one picker, which receives the clicked view. The text watchers
        // attached in onCreate copy any new text in those views into the matching field.
        if (id == R.id.tvNoteControlDate || id == R.id.tvRealizationDate) {
            DatePickerFragmentOld datePicker = new DatePickerFragmentOld(v);
            datePicker.show(getSupportFragmentManager(), DATA_PICKER_TAG);
        } else if (id == R.id.tvNoteStatus) {
            final NotesDatabase db = new NotesDatabase(this);
            db.open();

            // The status list is read once per click, and the database is closed before the dialog
            // opens.
            StatusItem[] items = db.getStatus().toArray(new StatusItem[0]);

            db.close();

            int selectedStatusPosition = -1;
            for (StatusItem statusItem : items) {
                if (statusItem.getStatusText().equals(getStatus())) {
                    // The preselected row is the status id minus one, so id 1 checks row 0. If no
                    // text matches, it stays -1 and no row is checked.
                    selectedStatusPosition = statusItem.getStatusId() - 1;
                    break;
                }
            }

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.tvStatus))
                    .setSingleChoiceItems(

                            StringArrayCreator.prepareStringArray(items),
                            selectedStatusPosition,

                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The label shown in the clicked row becomes the status, which
                                    // also updates the view and the clear icon.
                                    String itemText = (String) ((AlertDialog) dialog).getListView().getAdapter().getItem(which);

                                    setStatus(itemText);

                                    dialog.dismiss();
                                }

                            }
                    )
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();

            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.show();
        } else if (id == R.id.tvDocumentType) {
            final String[] choicies = {
                    getString(R.string.notes_document_type_note),
                    getString(R.string.notes_document_type_recomendation),
            };

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.tvDocumentType))
                    .setSingleChoiceItems(choicies, isNote() ? 0 : 1, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String item = (String) ((AlertDialog) dialog).getListView().getAdapter().getItem(which);

                            // setDocumentType compares the chosen label with the note label.
                            // Choosing the recommendation also clears any entered realization
                            // date, through the watcher on that view.
                            setDocumentType(item);

                            dialog.dismiss();
                        }

                    })
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();
            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.show();
        } else if (id == R.id.bNoteSave) {
            showProgress();
            // onSaveNote runs off the UI thread. The activity closes only when it returns true;
            // otherwise the form stays open with its data.
            new Thread() {
                public void run() {
                    boolean added = onSaveNote();
                    progress.dismiss();
                    if (added)
                        finish();
                }
            }.start();
        } else if (id == R.id.bNoteCancel) {
            finish();
        } else if (id == R.id.bClearRealizationDate) {
            // Each clear control sets an empty value through its setter, which also hides that
            // control.
            setRealizationDate("", true);
        } else if (id == R.id.bClearNoteStatus) {
            setStatus("");
        } else if (id == R.id.ivNoteClear) {
            setNoteContent("", true);
        }
    }

    private void showProgress() {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.adding_notes));
        // Not cancelable, so the user cannot dismiss the dialog while the save thread is running.
        progress.setCancelable(false);
        progress.show();
    }

    private static final String DATA_PICKER_TAG = "DatePicker";

}
