package com.welvavex.mcs.barcode.v1;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection used by init; it sets SettingsBase.mScanService when the ScanService binds
 * and is meant to clear it when the service drops.
 */
final class SettingsBase$1 implements ServiceConnection {
	/**
	 * Called when the service is connected.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// Receives the binder for the ScanService.
		throw new RuntimeException("stub");
	}

	/**
	 * Called when the service is disconnected.
	 */
	@Override
	public void onServiceDisconnected(ComponentName className) {
		// After a disconnect the service must be bound again before scanner calls.
		throw new RuntimeException("stub");
	}
}
