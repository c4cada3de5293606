/*
 * Handles the end of zipping a measurement directory. On success it opens
 * ExportMeasurementActivity with the zip path under the service's file-path key; on failure it
 * shows a long toast; in every case it dismisses the progress dialog.
 */
package pl.com.norveno.android.libs.mlasextension.dataexport;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;

import pl.com.norveno.android.amldata.dataexport.ExportMeasurement;
import pl.com.norveno.android.libs.commons.zip.ZipPackerResult;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.ExportMeasurementActivity;

public class ExportMeasurementToServerTask extends ExportMeasurement
{
	public ExportMeasurementToServerTask(Context context, File sourceDir)
	{
		super(context, sourceDir);
	}

	@Override
	public void onZipPackerFinish(ZipPackerResult zipPackerResult, String zipFilePath)
	{
		// Any other result only dismisses the dialog.
		if (ZipPackerResult.SUCCESS.equals(zipPackerResult))
		{
			Intent intent = new Intent(context, ExportMeasurementActivity.class);
			intent.putExtra(ExportMeasurementService.FILE_PATH_TAG, zipFilePath);
			context.startActivity(intent);
		}
		else if (ZipPackerResult.FAILED.equals(zipPackerResult))
		{
			Toast.makeText(context, R.string.measurement_export_progress_zipping_failed, Toast.LENGTH_LONG).show();
		}

		dismissProgressDialog();
	}
}
