/*
 * Base dialog fragment for choosing an EPSG code. It inflates a layout with a filter input, a list
 * and a loading indicator, and routes list item clicks to the subclass's onItemClick. The host
 * activity must implement OnEPSGPickedHandler; onAttach checks this and onDetach clears the
 * reference, so the handler is only set while the fragment is attached. Subclasses fill the list
 * and call onFoundEPSGs to hide the loading view and show the list.
 */
package pl.com.norveno.android.libs.commons.epsg;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.commons.R;

/**
 * Basic EPSG picker dialog class to be extended.
 * @see BaseEPSGPickerDialog.OnEPSGPickedHandler
 *
 */
public abstract class BaseEPSGPickerDialog extends AppCompatDialogFragment implements AdapterView.OnItemClickListener {
	/**
	 * Interface to respond to EPSG pick event.
	 *
	 */
	public interface OnEPSGPickedHandler {
		/**
		 * Will be called once user picks EPSG in dialog
		 * @param epsgCode picked EPSG code
		 */
		void onEPSGPicked(int epsgCode);
	}

	/**
	 * Pairs an EPSG definition with a flag that marks it as one of the recently picked codes.
	 */
	public static class EPSGWithLastPicked {
		private EPSGDefinition epsg;
		private boolean isLastPicked;

		public EPSGWithLastPicked(final EPSGDefinition epsg, final boolean isLastPicked) {
			this.epsg = epsg;
			this.isLastPicked = isLastPicked;
		}

		public EPSGDefinition getEpsg() {
			return epsg;
		}

		public boolean isLastPicked() {
			return isLastPicked;
		}
	}

	protected EditText epsgFilterInput;
	protected ListView listView;
	protected OnEPSGPickedHandler mOnEpgsPickedListener;
	private View loadingView;
	protected static final int LIST_VIEW_RESOURCE_ID = R.layout.dialog_epsg_picker_list_item;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown as IllegalStateException naming the activity, so a host
			// without the interface fails at attach time rather than when a code is picked.
			mOnEpgsPickedListener = (OnEPSGPickedHandler) activity;
		} catch (ClassCastException e) {
			throw new IllegalStateException(activity.toString() + " must implement" + OnEPSGPickedHandler.class.getSimpleName());
		}
	}

	@Override
	public void onDetach() {
		mOnEpgsPickedListener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_epsg_picker, container, false);
		listView = v.findViewById(R.id.epsg_list);
		epsgFilterInput = v.findViewById(R.id.epsg_input);
		loadingView = v.findViewById(R.id.epsg_loading_progress);
		listView.setOnItemClickListener(this);
		// The title view is looked up by the platform id and, if it is a TextView, made a single
		// scrolling marquee line; a marquee only runs while the view is selected and focusable.
		getDialog().setTitle(R.string.dialog_pick_epsg);
		View title = getDialog().findViewById(android.R.id.title);
		if(title != null && title instanceof  TextView){
			TextView tv = (TextView) title;
			tv.setSingleLine(true);
			tv.setFocusable(true);
			tv.setFocusableInTouchMode(true);
			// A value of -1 repeats the marquee without limit.
			tv.setMarqueeRepeatLimit(-1);
			tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			tv.setSelected(true);
		}
		// Resizes the window when the soft keyboard opens, so the filter input and the list stay
		// in view.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return v;
	}

	protected void onFoundEPSGs() {
		// The visibility checks skip redundant setVisibility calls, so repeated calls leave the
		// views unchanged.
		if(loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
		if(listView.getVisibility() != View.VISIBLE) {
			listView.setVisibility(View.VISIBLE);
		}
	}
}
