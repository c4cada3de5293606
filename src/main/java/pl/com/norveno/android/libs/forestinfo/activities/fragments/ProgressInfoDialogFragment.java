/*
 * Shows a progress message in a dialog without a title. The text can be set before or after the
 * view exists, and after a restore the saved text takes its place. A dismiss that arrives after
 * the state has been saved is only recorded, and it is carried out in onResume. This matters
 * because the fragment manager rejects transactions after onSaveInstanceState.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import pl.com.norveno.android.libs.forestinfo.R;

public class ProgressInfoDialogFragment extends AppCompatDialogFragment
{
	public static final String TAG = ProgressInfoDialogFragment.class.getSimpleName();
	
	private static final String PROGRESS_INFO_TEXT_KEY = "progressInfoText.Text";
	
	/**
	 * Text held until the view exists. onCreateView uses it only when there is no saved state.
	 */
	private String progressInfo = null;

	private TextView progressInfoText;

	/**
	 * Records a dismiss request so it can be repeated in onResume.
	 */
	private boolean wasDismissed = false;

	/**
	 * True from onSaveInstanceState until the next onResume. While it is set, dismiss does not
	 * reach super.
	 */
	private boolean wasSavedInstanceState = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.progress_info_dialog, container);
		
		progressInfoText = rootView.findViewById(R.id.progress_info_progressInfoText);
		
		if (savedInstanceState != null)
		{
			progressInfoText.setText(savedInstanceState.getString(PROGRESS_INFO_TEXT_KEY));
		} 
		else if (progressInfo != null)
		{
			progressInfoText.setText(progressInfo);
		}
		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		return rootView;
	}

	public void setProgressInfo(String text)
	{
		this.progressInfo = text;
		if (progressInfoText != null)
		{
			// If the view has not been created yet, the text is applied later in onCreateView.
			progressInfoText.setText(text);
		}
	}


	@Override
	public void dismiss() {
		wasDismissed = true;
		// Dismissing here would commit after the state was saved, so the request waits for
		// onResume.
		if( wasSavedInstanceState ) return ;
		super.dismiss();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared first, so the repeated dismiss reaches super.
		wasSavedInstanceState = false;
		if( wasDismissed ) {
			dismiss();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		wasSavedInstanceState = true;
		super.onSaveInstanceState(outState);
		
		// Saves the text that is shown, not the field, so onCreateView can put it back after the
		// fragment is recreated.
		outState.putString(PROGRESS_INFO_TEXT_KEY, progressInfoText.getText().toString());
	}
	
}
