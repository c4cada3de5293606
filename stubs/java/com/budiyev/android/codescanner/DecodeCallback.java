// Stand-in for com.budiyev.android.codescanner (camera code scanner, a device): decoded result callback.
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

public interface DecodeCallback {
	void onDecoded(@NonNull Result result);
}
