/*
 * Edits one stored text. onCreate loads it from NotesDatabase into the field, Save writes it back
 * and closes the screen, and Cancel closes without writing. A clear button empties the field, and
 * a text watcher shows or hides that button as the content changes.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class NoteWithoutRemarks extends Activity implements View.OnClickListener {

    public static final String NOTE_WITH_NO_COMMENTS = "Notatka bez uwag";
    EditText etNoteWithOutRemarks;
    Button bSave;
    Button bCancel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notewithoutremarks);
        etNoteWithOutRemarks = findViewById(R.id.etNoteWithOutRemarks);
        bSave = findViewById(R.id.bSaveNoteWithNoComments);
        bCancel = findViewById(R.id.bCancelNoteWithNoComments);
        bSave.setOnClickListener(this);
        bCancel.setOnClickListener(this);

        // The database is opened only around each read or write and closed right after it.
        NotesDatabase db = new NotesDatabase(this);
        db.open();
        String text = db.getNoteWithoutRemarks();
        db.close();

        etNoteWithOutRemarks.setText(text);


        //clear button
        final ImageView bClearNoteWithoutRemarks = findViewById(R.id.bClearNoteWithoutRemarks);
        bClearNoteWithoutRemarks.setOnClickListener(this);
        // The watcher is attached after the stored text is set, so loading does not touch the
        // clear button; the button keeps its inflated visibility until the first edit.
        etNoteWithOutRemarks.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Hides the button when the field becomes empty while the button is visible. In
                // every other case a gone button is shown again.
                if (etNoteWithOutRemarks.getText().toString().isEmpty() &&
                        bClearNoteWithoutRemarks.getVisibility() == View.VISIBLE) {
                    bClearNoteWithoutRemarks.setVisibility(View.GONE);
                } else if (bClearNoteWithoutRemarks.getVisibility() == View.GONE) {
                    bClearNoteWithoutRemarks.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
       int id = v.getId();
       if (id==R.id.bSaveNoteWithNoComments) {
            // Empty text is refused with a toast and the screen stays open. Otherwise the text is
            // stored and the screen closes through the back action.
            if (!etNoteWithOutRemarks.getText().toString().isEmpty()) {
                NotesDatabase db = new NotesDatabase(this);
                db.open();
                db.setNoteWithoutRemarks(etNoteWithOutRemarks.getText().toString());
                db.close();
                onBackPressed();
            } else {
                Toast.makeText(this, getResources().getString(R.string.unable_to_add_empty_notewithoutremarks), Toast.LENGTH_LONG).show();
            }

        } else if (id==R.id.bClearNoteWithoutRemarks) {
            // Clearing the text also fires the watcher, which hides this button.
            etNoteWithOutRemarks.setText("");

        } else if (id==R.id.bCancelNoteWithNoComments) {
            onBackPressed();
        }
    }

}
