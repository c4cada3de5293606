package pl.com.norveno.android.mapview.delegates;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * Wires the zoom buttons to the map and moves the zoom out button between its default spot and a
 * raised portrait one.
 */
public class ZoomButtonGUIManager implements View.OnClickListener, View.OnLongClickListener {

	private Rect positionOfZoomInButton;
	private Rect positionOfZoomOutButton;
	private boolean zoomButtonsDefaultState = true;

	private final MapViewBase parent;
	private final View zoomInButton;
	private final View zoomOutButton;
	private final int buttonSizeSmall;
	private final int buttonSizeBig;

	public ZoomButtonGUIManager(MapViewBase parent) {
		this.parent = parent;
		zoomInButton = parent.findViewById(R.id.map_view_zoomInButton);
		zoomOutButton = parent.findViewById(R.id.map_view_zoomOutButton);
		zoomInButton.setOnClickListener(this);
		zoomInButton.setOnLongClickListener(this);
		// The rectangles are read from the views at construction; before layout they may all be
		// zero.
		setPositionOfZoomInButton(
				new Rect(zoomInButton.getLeft(), zoomInButton.getTop(), zoomInButton.getRight(), zoomInButton.getBottom()));
		zoomOutButton.setOnClickListener(this);
		zoomOutButton.setOnLongClickListener(this);
		setPositionOfZoomOutButton(new Rect(zoomOutButton.getLeft(), zoomOutButton.getTop(), zoomOutButton.getRight(),
				zoomOutButton.getBottom()));
		// These sizes are read after the stored rectangles and are used only by the layout changes
		// below.
		buttonSizeSmall = parent.getResources().getDimensionPixelSize(R.dimen.map_button_size_small);
		buttonSizeBig = parent.getResources().getDimensionPixelSize(R.dimen.map_button_size_big);
	}

	public void setButtonsEnabled(boolean enabled) {
		zoomInButton.setEnabled(enabled);
		zoomOutButton.setEnabled(enabled);
	}

	/**
	 * Stores the position of the ZoomOutButton.
	 * 
	 * @param rect
	 *            button position of ZoomOutButton
	 */
	public void setPositionOfZoomOutButton(Rect rect) {
		this.positionOfZoomOutButton = rect;
	}

	/**
	 * Stores the position of the ZoomInButton.
	 * 
	 * @param rect
	 *            button position of ZoomInButton
	 */
	public void setPositionOfZoomInButton(Rect rect) {
		this.positionOfZoomInButton = rect;
	}

	/**
	 * Returns the stored position of ZoomInButton
	 * 
	 * @return Rect with left, top, right and bottom edges
	 */
	public Rect getPositionOfZoomInButton() {
		return positionOfZoomInButton;
	}

	/**
	 * Returns the stored position of ZoomOutButton
	 * 
	 * @return Rect with left, top, right and bottom edges
	 */
	public Rect getPositionOfZoomOutButton() {
		return positionOfZoomOutButton;
	}

	/**
	 * Restores the default zoom button layout when true, otherwise moves the
	 * zoom out button up in portrait mode.
	 * 
	 * @param zoomButtonsDefaultState
	 *            whether the default layout should be used
	 */
	public void setZoomButtonsState(boolean zoomButtonsDefaultState) {
		// The flag is stored before the layout changes, so it holds the requested state even in
		// landscape, where moveZoomButtons() falls back to the default layout.
		this.zoomButtonsDefaultState = zoomButtonsDefaultState;
		if (zoomButtonsDefaultState) {
			restartZoomButtons();
		} else {
			moveZoomButtons();
		}
	}

	public boolean isZoomButtonsDefaultState() {
		return zoomButtonsDefaultState;
	}

	/**
	 * In portrait mode raises the ZoomOutButton by one and a half big button
	 * sizes. In other orientations restores the default layout.
	 */
	private void moveZoomButtons() {
		if (parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// With a big button size of 40 px the extra bottom margin is ceil(60.0) = 60 px.
			int marginBottom = (int)Math.ceil(buttonSizeBig * 1.5f);
			ViewGroup.LayoutParams layoutParams = zoomOutButton.getLayoutParams();
			// Only RelativeLayout params are adjusted; with any other type the button keeps its
			// layout.
			if(layoutParams instanceof RelativeLayout.LayoutParams){
				// The current params are changed in place, keeping size, margins and rules, so
				// calling this twice adds the margin twice.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;
				// The extra margin is added to the bottom margin already there.
				params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + marginBottom);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				zoomOutButton.setLayoutParams(params);
			}
		} else {
			restartZoomButtons();
		}
	}

	/**
	 * Resets the ZoomOutButton to its small default size in the bottom right
	 * corner without margins.
	 */
	private void restartZoomButtons() {
		// Width and height are replaced by the small size, so any earlier size and margins are
		// dropped.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSizeSmall, buttonSizeSmall);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.setMargins(0, 0, 0, 0);
		zoomOutButton.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.map_view_zoomInButton) {
			parent.zoomInOnce();
		} else if (id == R.id.map_view_zoomOutButton) {
			parent.zoomOutOnce();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		int id = v.getId();
		if (id == R.id.map_view_zoomInButton) {
			parent.zoomInToOneKilometer();
			return true;
		}
		if (id == R.id.map_view_zoomOutButton) {
			parent.zoomOutToFullExtent();
			return true;
		}
		return false;
	}

}
