// Stand-in for com.budiyev.android.codescanner (camera code scanner, a device): the preview view,
// a plain empty frame here since no camera can be had.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
	private CodeScanner codeScanner;

	public CodeScannerView(Context context) {
		super(context);
	}

	public CodeScannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setCodeScanner(CodeScanner codeScanner) {
		this.codeScanner = codeScanner;
	}

	/** The scanner showing its preview here; a test hands it what the camera would have seen. */
	public CodeScanner getCodeScanner() {
		return codeScanner;
	}
}
