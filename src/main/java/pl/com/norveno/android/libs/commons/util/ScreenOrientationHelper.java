/*
 * Pins an activity's orientation at its current value and later restores the orientation it had
 * requested before. Locks nest through one static stack, and each unlock undoes the most recent
 * lock, so lock and unlock calls must pair up in LIFO order.
 */
package pl.com.norveno.android.libs.commons.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

import java.util.Stack;

/** Pomocnicza klasa dla ograniczenia akcji związanych z orientacją ekranu do wybranego zakresu kodu.
 * <br/>
 * np.
 * <pre>
 * <code>
 * String filename;
 * 
 * // ...
 * 
 * { // save bitmap into a file
 * 		ScreenOrientationHelper.lockScreenOrientation(this);
 * 		
 * 		try {
 * 			// ...
 * 			protectedSaveBitmapAsJPEG(context, savePoint, bitmap, filename);
 * 			// ...
 * 		} finally {
 * 			ScreenOrientationHelper.unlockScreenOrientation(this);
 * 		}
 * }
 * </code>
 * </pre>
 */

public final class ScreenOrientationHelper {

	private static final boolean DEBUG = false;
	private static final String TAG = "ScreenOrientationHelper";

	/**
	 * Holds the orientation the activity had requested before the lock, which unlock restores.
	 */
	public static class Lock {
		public final int previousOrientation;

		public Lock(int previousOrientation) {
			this.previousOrientation = previousOrientation;
		}

	}

	/**
	 * Shared by all activities; an entry does not record which activity it came from, so the
	 * activity passed to unlock is the one that receives the popped value.
	 */
	private static final Stack<Lock> LOCK_STACK = new Stack<Lock>();

	/**
	 * Combines the configured orientation with the display rotation to get a fixed ActivityInfo
	 * constant; rotation 180 in portrait gives REVERSE_PORTRAIT.
	 */
	public static int getScreenOrientation(Activity activity) {
		final int uiOrientation = activity.getResources().getConfiguration().orientation;
		final int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();

		// Rotations 0 and 90 map to the normal orientations and 180 and 270 to the reversed ones,
		// so landscape gives LANDSCAPE at 90 and REVERSE_LANDSCAPE at 270.
		switch (rotation) {
		case Surface.ROTATION_180:
		case Surface.ROTATION_270:
			if (uiOrientation == Configuration.ORIENTATION_PORTRAIT) {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}

			if (uiOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}

			break;

		case Surface.ROTATION_0:
		case Surface.ROTATION_90:
			if (uiOrientation == Configuration.ORIENTATION_PORTRAIT) {
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}

			if (uiOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}

			break;
		}

		// Reached when the configured orientation is neither portrait nor landscape, or the
		// rotation is not one of the four cases.
		throw new IllegalStateException(String.format(
				"Unsupported orientation (%d) for rotation (%d)",
				uiOrientation, rotation));
	}

	/**
	 * Blokuj zmianę orientacji ekranu.
	 */
	public static synchronized void lockScreenOrientation(Activity activity) {
		// Read before setRequestedOrientation; reading it afterwards would record the locked
		// value.
		final int previousOrientation = activity.getRequestedOrientation();
		final int currentOrientation = getScreenOrientation(activity);

		// If getScreenOrientation threw, nothing is pushed and the orientation stays unchanged.
		activity.setRequestedOrientation(currentOrientation);

		Lock ret = new Lock(previousOrientation);
		LOCK_STACK.push(ret);
	}

	/**
	 * Przywracaj orientację ekranu zablokowaną wcześniej przez
	 * {@link #lockScreenOrientation(Activity)}.
	 */
	public static synchronized void unlockScreenOrientation(Activity activity) {
		// An unlock without a matching lock is ignored.
		if (LOCK_STACK.isEmpty()) {
			return;
		}

		final Lock lock = LOCK_STACK.pop();

		// In nested use, the first unlock restores the orientation set by the outer lock, and the
		// second restores the original, such as UNSPECIFIED.
		activity.setRequestedOrientation(lock.previousOrientation);
	}

}
