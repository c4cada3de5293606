/*
 * Turns rangefinder events, sent as local broadcasts whose actions start with "rngfndr:", into
 * dialogs shown on the map view's FragmentManager. The constructor registers one receiver for five
 * actions, and onReceive passes each action to a method that shows or removes a dialog by its tag.
 * Showing and removing pair up through shared tags: the wait dialog is closed by closeDialog and
 * the bluetooth startup progress dialog by dismissProgressDialog. The receiver stays registered
 * until recycle unregisters it.
 */
package pl.com.norveno.android.mapview.delegates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.BluetoothDisabledDialog;
import pl.com.norveno.android.libs.mlas.dialogs.WaitingForRangefinderDialog;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

public class RangefinderGUIManager implements Recyclable {

	private boolean recycled = false;
	private final MapViewBase mapViewBase;
	/**
	 * Created with the object, before the constructor body registers it; recycle must unregister
	 * this same instance.
	 */
	private BroadcastReceiver rangefinderEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions without the prefix return early, and a prefixed action not matched below
			// also does nothing.
			if (!intent.getAction().startsWith("rngfndr:")) {
				return;
			}
			if ("rngfndr:showWaitDialog".equals(intent.getAction())) {
				showRangefinderWaitDialog();
			} else if ("rngfndr:showStartupDialog".equals(intent.getAction())) {
				showBluetoothStartupDialog();
			} else if ("rngfndr:showBtOffDialog".equals(intent.getAction())) {
				showBluetoothOffDialog();
			} else if ("rngfndr:dismissProgressDialog".equals(intent.getAction())) {
				dismissBluetoothProgressDialog();
			} else if ("rngfndr:closeDialog".equals(intent.getAction())) {
				closeRangefinderDialog();
			}
		}
	};
	private final MapComponent mapComponent;

	public RangefinderGUIManager(MapViewBase mapViewBase, MapComponent mapComponent) {
		this.mapViewBase = mapViewBase;
		this.mapComponent = mapComponent;

		// The filter has to list every action handled in onReceive, since an unlisted action never
		// reaches the receiver.
		IntentFilter intentFilter = new IntentFilter("rngfndr:showWaitDialog");
		intentFilter.addAction("rngfndr:showStartupDialog");
		intentFilter.addAction("rngfndr:showBtOffDialog");
		intentFilter.addAction("rngfndr:dismissProgressDialog");
		intentFilter.addAction("rngfndr:closeDialog");
		// LocalBroadcastManager delivers only broadcasts sent inside the app process.
		mapComponent.getLocalBroadcastManager().registerReceiver(rangefinderEventReceiver, intentFilter);
	}

	/** Shows the dialog displayed while waiting for the rangefinder. */
	private void showRangefinderWaitDialog() {
		FragmentManager fragmentManager = mapViewBase.getFragmentManager();
		WaitingForRangefinderDialog dialog = new WaitingForRangefinderDialog();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Removing an earlier wait dialog in the same transaction means a repeated wait event
		// replaces the dialog instead of adding a second one.
		Fragment prevRngConnectionDialog = fragmentManager.findFragmentByTag(WaitingForRangefinderDialog.TAG);
		if (prevRngConnectionDialog != null) {
			transaction.remove(prevRngConnectionDialog);
		}
		transaction.add(dialog, WaitingForRangefinderDialog.TAG);
		transaction.commitAllowingStateLoss();
	}

	/** Shows a progress dialog while the bluetooth adapter starts up. */
	private void showBluetoothStartupDialog() {
		FragmentManager fragmentManager = mapViewBase.getFragmentManager();
		ProgressInfoDialogFragment dialog = new ProgressInfoDialogFragment();
		// The message text is read from resources through the component's application context.
		dialog.setProgressInfo(mapComponent.getAppContext().getString(R.string.bluetooth_startup_dialog));
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Uses the shared ProgressInfoDialogFragment tag, which is the tag
		// dismissBluetoothProgressDialog looks up.
		Fragment previous = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
		if (previous != null) {
			transaction.remove(previous);
		}
		transaction.add(dialog, ProgressInfoDialogFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	/** Shows a dialog telling that the bluetooth adapter is turned off. */
	private void showBluetoothOffDialog() {
		FragmentManager fragmentManager = mapViewBase.getFragmentManager();
		BluetoothDisabledDialog dialog = new BluetoothDisabledDialog();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// No broadcast action handled here removes this dialog; a later btOff event only replaces
		// it.
		Fragment previous = fragmentManager.findFragmentByTag(BluetoothDisabledDialog.TAG);
		if (previous != null) {
			transaction.remove(previous);
		}
		transaction.add(dialog, BluetoothDisabledDialog.TAG);
		transaction.commitAllowingStateLoss();
	}

	/** Removes the bluetooth startup progress dialog. */
	private void dismissBluetoothProgressDialog() {
		FragmentManager fragmentManager = mapViewBase.getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// If no progress dialog is present, the transaction is committed empty and nothing
		// changes.
		Fragment previous = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
		if (previous != null) {
			transaction.remove(previous);
		}
		transaction.commitAllowingStateLoss();

	}

	private void closeRangefinderDialog() {
		FragmentManager fragmentManager = mapViewBase.getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Looks up the same tag that showRangefinderWaitDialog uses, so only that dialog is
		// closed.
		Fragment previous = fragmentManager.findFragmentByTag(WaitingForRangefinderDialog.TAG);
		if (previous != null) {
			transaction.remove(previous);
		}
		transaction.commitAllowingStateLoss();
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		// Unregistering stops later events from opening dialogs on a discarded map view.
		mapComponent.getLocalBroadcastManager().unregisterReceiver(rangefinderEventReceiver);
		recycled = true;
	}
}
