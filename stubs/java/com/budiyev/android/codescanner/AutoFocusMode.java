// Stand-in for com.budiyev.android.codescanner (camera code scanner, a device): auto focus modes.
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
	SAFE, CONTINUOUS
}
