/*
 * Scans a QR or bar code with the back camera and returns its text to the calling activity.
 * onCreate reads the attribute name from the extras, requests camera permission if it is missing
 * and configures the scanner. onResume starts the preview and onPause releases the camera. The
 * first decoded code finishes the activity with RESULT_OK, echoing the attribute name back
 * alongside the data.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ErrorCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.google.zxing.Result;

import pl.com.norveno.android.libs.mlasextension.R;

public class QrBarcodeScannerActivity extends AppCompatActivity {

	private static final String TAG = "QrBarcodeScannerAct";
	private CodeScanner codeScanner;
	private static final int PERMISSION_CAMERA_REQUEST = 1;

	public static final String QR_BARCODE_ATTRIBUTE_NAME = "qr_barcode_attribute_name";

	private String attributeName;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_barcode_scanner);
		// Without extras, attributeName stays null, and null is echoed back in the result.
		if(this.getIntent().getExtras() != null) {
			this.attributeName = this.getIntent().getExtras().getString(QR_BARCODE_ATTRIBUTE_NAME);
		}
		// The permission request is asynchronous, so scanner setup continues regardless; the
		// preview itself only starts in onResume.
		setupPermission();
		codeScanner();
	}

	private void codeScanner() {
		CodeScannerView scannerView = findViewById(R.id.scanner_view);
		codeScanner = new CodeScanner(this, scannerView);
		codeScanner.setCamera(CodeScanner.CAMERA_BACK);
		codeScanner.setFormats(CodeScanner.ALL_FORMATS);

		codeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
		// SINGLE mode decodes one code per preview, and getShow finishes the activity right after
		// that code.
		codeScanner.setScanMode(ScanMode.SINGLE);
		codeScanner.setAutoFocusEnabled(true);
		codeScanner.setFlashEnabled(false);

		codeScanner.setDecodeCallback(new DecodeCallback() {
			@Override
			public void onDecoded(@NonNull final Result result) {
				// The decode result is posted to the UI thread before setResult and finish touch
				// the activity.
				QrBarcodeScannerActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getShow(result);
					}
				});
			}
		});
		// Errors are only logged; the activity stays open with no result set.
		codeScanner.setErrorCallback(new ErrorCallback() {
			@Override
			public void onError(@NonNull final Throwable throwable) {
				QrBarcodeScannerActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "Camera initialization error: " + throwable.getMessage());
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		codeScanner.startPreview();
	}

	@Override
	protected void onPause() {
		// The camera is released on every pause, and onResume starts the preview again.
		codeScanner.releaseResources();
		super.onPause();
	}

	private void getShow(final Result result) {
		Intent resultIntent = new Intent();
		// The data key is "qr_barcode_data", and the attribute name goes back under the same key
		// as QR_BARCODE_ATTRIBUTE_NAME.
		resultIntent.putExtra("qr_barcode_data", result.getText());
		resultIntent.putExtra("qr_barcode_attribute_name", this.attributeName);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	private void setupPermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			makeRequest();
		}
	}

	private void makeRequest() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case PERMISSION_CAMERA_REQUEST: {
				// An empty grantResults means the request was interrupted and counts as a denial.
				// A short toast is shown and the activity stays open.
				if (grantResults.length == 0
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "Aby skanować kody kreskowe i qr musisz nadać uprawnienia tej aplikacji do używania kamery", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
