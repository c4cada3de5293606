/*
 * Shows a two-item choice for one multimedia type: capture new media or add existing media. The
 * type and the column name come from the fragment arguments on first creation and from saved state
 * after recreation. A tap is sent to the host activity, which must implement
 * AddMultimediaDialogListener, together with a flag that says whether the first item was chosen.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.multimedia.MultimediaType;

public class AddMultimediaDialog extends AppCompatDialogFragment {
	public static final String TAG = "AddMultimediaDialog";

	/**
	 * Keys used both in the arguments bundle and in the saved instance state.
	 */
	public static final String MULTIMEDIA_TYPE = "multimediaType";
	public static final String MULTIMEDIA_COLUMN_NAME = "multimediaColumnName";

	public interface AddMultimediaDialogListener {
		void onPickNewOrExisting(MultimediaType type, String multimediaColumnName, boolean pickNew);
	}

	private MultimediaType multimediaType;
	private String multimediaColumnName;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation the saved values are used, so the arguments only need to be read the
		// first time.
		if (savedInstanceState != null) {
			multimediaType = (MultimediaType) savedInstanceState.getSerializable(MULTIMEDIA_TYPE);
			multimediaColumnName = savedInstanceState.getString(MULTIMEDIA_COLUMN_NAME);
		} else {
			multimediaType = (MultimediaType) getArguments().getSerializable(MULTIMEDIA_TYPE);
			multimediaColumnName = getArguments().getString(MULTIMEDIA_COLUMN_NAME);
		}
		
		List<ActionItem> actions = prepareActionItems(multimediaType);
		ActionItemAdapter adapter = new ActionItemAdapter(getActivity(), actions,R.dimen.button_size_forced_small, null);
		return new AlertDialog.Builder(getActivity())
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The host activity is cast without a check, so a host that does not implement
					// the listener throws ClassCastException on the first tap.
					AddMultimediaDialogListener listener = (AddMultimediaDialogListener) getActivity();
					// Item 0 is always the take, record-video or record-voice action, so pickNew
					// is true only for it; item 1 is the add-existing action.
					listener.onPickNewOrExisting(multimediaType, multimediaColumnName, which == 0);
					
				}
			})
			.setNeutralButton(R.string.cancel, null)
			.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(MULTIMEDIA_TYPE, multimediaType);
		outState.putString(MULTIMEDIA_COLUMN_NAME, multimediaColumnName);
		super.onSaveInstanceState(outState);
	}

	private List<ActionItem> prepareActionItems(MultimediaType type) {
		List<ActionItem> actions = new ArrayList<ActionItem>();
		// type must not be null, because a switch on a null enum throws; any type other than the
		// three listed gives an empty list.
		switch (type) {
		case PHOTO:
			actions.add(new ActionItem(
					R.drawable.layer_measurement_take_photo, 
					Integer.valueOf(R.string.gps_measurment_save_layer_multimedia_tab_take_picture)));
			actions.add(new ActionItem(
					R.drawable.ic_action_new, 
					Integer.valueOf(R.string.gps_measurment_save_layer_multimedia_tab_add_picture)));
			break;
		case MOVIE:
			actions.add(new ActionItem(
					R.drawable.layer_measurement_record_video, 
					Integer.valueOf(R.string.gps_measurment_save_layer_multimedia_tab_record_video)));
			actions.add(new ActionItem(
					R.drawable.ic_action_new, 
					Integer.valueOf(R.string.gps_measurment_save_layer_multimedia_tab_add_video)));
			break;
		case RECORD:
			actions.add(new ActionItem(
					R.drawable.layer_measurement_record_voice, 
					Integer.valueOf(R.string.gps_measurment_save_layer_multimedia_tab_record_voice)));
			actions.add(new ActionItem(
					R.drawable.ic_action_new, 
					Integer.valueOf(R.string.gps_measurment_save_layer_multimedia_tab_add_voice)));
			break;
		default:
			break;
		}
		return actions;
	}


}
