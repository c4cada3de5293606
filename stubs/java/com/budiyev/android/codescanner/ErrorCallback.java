// Stand-in for com.budiyev.android.codescanner (camera code scanner, a device): camera error callback.
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

public interface ErrorCallback {
	void onError(@NonNull Throwable thrown);
}
