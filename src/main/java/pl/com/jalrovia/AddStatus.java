/*
 * Form for creating or renaming a status. When the launching intent carries extras, the screen is
 * in edit mode: it shows the given StatusText, the clear button and the edit title, and Save calls
 * editStatus with StatusID. Without extras, Save calls addStatus. Either way the entered text goes
 * back to the caller with result code Status.EDIT_STATUS or Status.ADD_STATUS, and edit results
 * also carry the id under StatusPosition.
 */
package pl.com.jalrovia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class AddStatus extends Activity implements View.OnClickListener
{

	EditText status;
	ImageView bClearStatus;
	Bundle extras;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addstatus);

		status = findViewById(R.id.etStatusContent);
		Button bSave = findViewById(R.id.bSaveAddStatus);
		bSave.setOnClickListener(this);
		Button bCancel = findViewById(R.id.bCancelAddStatus);
		bCancel.setOnClickListener(this);
		bClearStatus = findViewById(R.id.bClearAddStatusStatus);
		bClearStatus.setOnClickListener(this);

		extras = getIntent().getExtras();
		// Any extras bundle, even one without StatusText, switches the screen into edit mode.
		if (extras!=null)
		{
			status.setText(extras.getString("StatusText"));
			bClearStatus.setVisibility(View.VISIBLE);
			setTitle(getResources().getString(R.string.edit_status));
		}

		// Keep the parent from stealing scroll gestures while the text field is touched
		status.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				// Returning false keeps the EditText's own touch handling, and the parent may
				// intercept again once the finger lifts.
				if(v.getId()== R.id.etStatusContent)
				{
					v.getParent().requestDisallowInterceptTouchEvent(true);
					if((e.getAction()& MotionEvent.ACTION_MASK)== MotionEvent.ACTION_UP)
					{
						v.getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
				return false;
			}
		});

		status.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Hides the clear button when the text becomes empty while it is visible, and
				// shows it whenever it is gone.
				if (status.getText().toString().isEmpty() && bClearStatus.getVisibility() == View.VISIBLE)
					bClearStatus.setVisibility(View.GONE);
				else if (bClearStatus.getVisibility() == View.GONE)
					bClearStatus.setVisibility(View.VISIBLE);
			}
		});

	}

	public void onClick(View v)
	{
		Intent intent;
		String statusText = status.getText().toString();
		int viewId = v.getId();
		if (viewId == R.id.bClearAddStatusStatus)
		{
			status.setText("");
		}
		else if (viewId == R.id.bSaveAddStatus)
		{
			// Empty text is rejected with a toast and the screen stays open.
			if(status.getText().toString().isEmpty())
			{
				Toast.makeText(this, "Nie można dodać pustego statusu", Toast.LENGTH_LONG).show();
			} else {
				intent = new Intent();
				NotesDatabase database = new NotesDatabase(this);
				database.open();
				if (extras != null)
				{
					int statusId = extras.getInt("StatusID");
					database.editStatus(statusId, statusText);
					intent.putExtra("StatusPosition", statusId);
					intent.putExtra("StatusText", status.getText().toString());
					// setResult comes before onBackPressed, so the result is already set when the
					// activity finishes.
					setResult(Status.EDIT_STATUS, intent);
					this.onBackPressed();
				} else {
					database.addStatus(status.getText().toString());
					intent.putExtra("StatusText", status.getText().toString());
					setResult(Status.ADD_STATUS, intent);
					this.onBackPressed();
				}
				// The database is closed only after onBackPressed, and finish is then called once
				// more.
				database.close();
				finish();
			}
		}
		else if (viewId == R.id.bCancelAddStatus)
		{
			this.onBackPressed();
		}
	}
}
