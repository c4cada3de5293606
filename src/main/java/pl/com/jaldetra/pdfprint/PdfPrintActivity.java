package pl.com.jaldetra.pdfprint;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Prints the map extent handed over in the extras (see {@link PdfPrintService}) and shows the
 * progress; it returns RESULT_OK with the PDF's path in "pdfPath", or RESULT_CANCELED when the
 * print failed.
 */
public class PdfPrintActivity extends Activity {

    private ProgressBar progressBar;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("actionProgress".equals(intent.getAction())) {
                progressBar.setMax((int) intent.getLongExtra("totalTiles", 0));
                progressBar.setProgress((int) intent.getLongExtra("currentTile", 0));
                return;
            }
            String path = intent.getStringExtra(PdfPrintService.PDF_PATH);
            PdfPrintActivity.this.setResult(path == null ? RESULT_CANCELED : RESULT_OK, new Intent().putExtra(PdfPrintService.PDF_PATH, path));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        setContentView(progressBar);
        IntentFilter filter = new IntentFilter("actionProgress");
        filter.addAction(PdfPrintService.ACTION_DONE);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        if (savedInstanceState == null) {
            startService(new Intent(this, PdfPrintService.class).putExtras(getIntent()));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
