/*
 * Shows a caller-supplied LinearLayout of buttons in a frameless, dimmed window that the user can
 * cancel by tapping outside it. The window is anchored to the bottom-left of the screen and lined
 * up with a given ImageButton. setDialogParameters must run before the fragment builds its view.
 * onCreateView then reads the button's on-screen x, the orientation flag and the item count to
 * size and place the window. If the system recreates the fragment without those parameters, it
 * dismisses itself.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Dialog that pops a row or column of buttons next to a map button; setDialogParameters must be
 * called before it is shown. A copy the system recreates without them dismisses itself.
 */
public class MultibuttonDialogFragment extends AppCompatDialogFragment {

	public static final String TAG = MultibuttonDialogFragment.class.getSimpleName(); //NON-NLS
	private LinearLayout layout;
	private boolean horizontal;
	private boolean isSmall;
	private ImageButton button;
	private int itemsNumber;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MultiButtonDialogTheme);
		setRetainInstance(false);
		setCancelable(true);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		super.onCreate(savedInstanceState);
	}
	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Recreated by the system (e.g. after a rotation) without setDialogParameters: the buttons
		// belonged to the destroyed screen, so there is nothing to show.
		if (button == null) {
			dismissAllowingStateLoss();
			return null;
		}
		int[] pos = new int[2];
		button.getLocationOnScreen(pos);
		// The button's own vertical position is discarded. With BOTTOM gravity, y counts up from
		// the screen bottom, starting from the navigation bar height.
		pos[1] = 0;
		Resources resources = getResources();
		// getIdentifier returns 0 when the platform has no such dimen, and the offset is then
		// skipped.
		int navigationBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (navigationBarHeightId > 0) {
			pos[1] += resources.getDimensionPixelSize(navigationBarHeightId);
		}
		int buttonSize = getResources().getDimensionPixelSize(isSmall
				? R.dimen.map_button_size_small
				: R.dimen.map_button_size_big
		);


		// On API 30 and later in portrait, the window is raised by one more button size.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
				Configuration.ORIENTATION_LANDSCAPE != getResources().getConfiguration().orientation ){
			pos[1] += buttonSize;
		}

		WindowManager.LayoutParams wlmp = getDialog().getWindow().getAttributes();
		wlmp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		if(horizontal){
			// The window spans itemsNumber - 1 buttons, so itemsNumber 1 gives a zero extent.
			wlmp.width = (itemsNumber - 1) * buttonSize;
			wlmp.height = buttonSize;
			// Centres the row on the button. For buttonSize 100, itemsNumber 4 and pos[0] 500, the
			// width is 300 and x = 500 + 50 - 150 = 400, so the row's centre, 550, is the button's
			// centre.
			wlmp.x = pos[0] + buttonSize / 2 - (itemsNumber - 1) * buttonSize / 2;
			wlmp.y = pos[1];
		} else {
			wlmp.width = buttonSize;
			wlmp.height = buttonSize * (itemsNumber - 1);

			wlmp.x = pos[0];
			wlmp.y = pos[1];
		}
		wlmp.dimAmount= (float) 0.5;
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		getDialog().setCanceledOnTouchOutside(true);
		return layout;
	}

	/**
	 * This only keeps references. Call it before showing, or onCreateView finds button null and
	 * dismisses.
	 */
	public void setDialogParameters(LinearLayout layout, int itemsNumber, ImageButton button, boolean horizontal, boolean small) {
		this.layout = layout;
		this.horizontal = horizontal;
		this.isSmall = small;
		this.button = button;
		this.itemsNumber = itemsNumber;
	}
}
