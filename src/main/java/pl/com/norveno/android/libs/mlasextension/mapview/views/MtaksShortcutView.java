/*
 * Toolbar button that is visible only when the package in MTAKS_PACKAGE is installed, and gone
 * otherwise. Its description is the fixed launch_mtaks string, which a long click shows as a short
 * toast. updateState has to be called again to reflect an install or removal after construction.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import pl.com.norveno.android.libs.mlasextension.R;

public class MtaksShortcutView extends ImageButton implements View.OnClickListener, View.OnLongClickListener {

	private static final String MTAKS_PACKAGE = "pl.com.jaldetra.mtaks";

	public MtaksShortcutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setOnLongClickListener(this);
		updateState();
	}

	public void updateState() {
		// view visibility
		updateVisibility();
		// view behaviour
		updateHint();
	}

	private void updateHint() {
		setContentDescription(getContext().getString(R.string.launch_mtaks));
	}

	private void updateVisibility() {
		setVisibility(amIVisible() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
	}

	private boolean amIVisible() {
		return isPackageInstalled(MTAKS_PACKAGE, getContext().getPackageManager());
	}

	private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
		try {
			// Flags 0 request no extra details. Only whether the lookup throws
			// NameNotFoundException decides the result.
			packageManager.getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so onClick does not also run.
		Toast.makeText(getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
		return true;
	}

}
