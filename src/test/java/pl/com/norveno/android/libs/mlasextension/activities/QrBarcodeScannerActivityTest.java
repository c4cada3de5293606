/*
 * Checks, under Robolectric, that the scanner activity finishes with RESULT_OK as soon as its
 * scanner is given a decoded code, and returns the code's text with the attribute name it was
 * started with. The test grants the camera permission, starts the activity with the name "nr_inw",
 * and feeds in a QR result. It then reads the result back from the activity's shadow.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.budiyev.android.codescanner.CodeScannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.com.norveno.android.libs.mlasextension.R;

@RunWith(RobolectricTestRunner.class)
public class QrBarcodeScannerActivityTest {

	@Test
	public void scannedCodeIsReturnedWithTheAttributeName() {
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted before the activity is built, because setup() runs create,
		// start and resume straight away.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		Intent intent = new Intent(app, QrBarcodeScannerActivity.class);
		// This name is expected back unchanged in the result intent.
		intent.putExtra(QrBarcodeScannerActivity.QR_BARCODE_ATTRIBUTE_NAME, "nr_inw");
		ActivityController<QrBarcodeScannerActivity> controller =
				Robolectric.buildActivity(QrBarcodeScannerActivity.class, intent).setup();
		QrBarcodeScannerActivity activity = controller.get();

		CodeScannerView view = activity.findViewById(R.id.scanner_view);
		// The result carries only text and format; the raw bytes and result points are null.
		view.getCodeScanner().deliver(new Result("LAS-0042", null, null, BarcodeFormat.QR_CODE));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The data key is read by its literal name, "qr_barcode_data", since the test uses no
		// constant for it.
		assertEquals("LAS-0042", result.getStringExtra("qr_barcode_data"));
		assertEquals("nr_inw", result.getStringExtra(QrBarcodeScannerActivity.QR_BARCODE_ATTRIBUTE_NAME));
	}
}
