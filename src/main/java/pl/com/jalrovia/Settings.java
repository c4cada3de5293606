/*
 * Shows the settings screen and routes its three buttons to their screens: the
 * note-without-remarks editor, template management and status management. The activity itself is
 * the one click listener for all three buttons.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Settings extends Activity implements View.OnClickListener {
    Button bEditNoteWithNoComments;
    Button bTemplatesDictionaryManagment;
    Button bStatusesManagement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        bEditNoteWithNoComments = findViewById(R.id.bEditNoteWithNoComments);
        bTemplatesDictionaryManagment = findViewById(R.id.bTemplatesDictionaryManagment);
        bStatusesManagement = findViewById(R.id.bStatusesManagement);

        bEditNoteWithNoComments.setOnClickListener(this);
        bTemplatesDictionaryManagment.setOnClickListener(this);
        bStatusesManagement.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's ID; an ID that matches none of the three buttons does
        // nothing.
        int resId = view.getId();

        if (resId == R.id.bEditNoteWithNoComments) {
            startActivity(new Intent(this, NoteWithoutRemarks.class));
        } else if (resId == R.id.bTemplatesDictionaryManagment) {
            startActivity(new Intent(this, Templates.class));
        } else if (resId == R.id.bStatusesManagement) {
            startActivity(new Intent(this, Status.class));
        }
    }

}
