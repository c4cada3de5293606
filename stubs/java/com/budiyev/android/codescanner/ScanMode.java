// Stand-in for com.budiyev.android.codescanner (camera code scanner, a device): scan modes.
package com.budiyev.android.codescanner;

public enum ScanMode {
	SINGLE, CONTINUOUS, PREVIEW
}
