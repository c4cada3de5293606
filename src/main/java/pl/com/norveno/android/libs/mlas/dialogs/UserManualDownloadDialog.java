/*
 * Shows a dialog while a DownloadManager download of the user manual runs, and removes that
 * download if the user cancels. The download id arrives in the arguments under DOWNLOAD_ID_KEY and
 * is saved into the instance state, so a recreated dialog keeps it. Both the Cancel button and the
 * back key lead to cancelDownload.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlas.R;

public class UserManualDownloadDialog extends AppCompatDialogFragment implements DialogInterface.OnKeyListener {
    public static final String TAG = "UserManualDownloadDialog";
    public static final String DOWNLOAD_ID_KEY = "downloadIdKey";

    private long downloadId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // On recreation the saved id takes precedence, so a new arguments bundle is not
            // required for it.
            downloadId = savedInstanceState.getLong(DOWNLOAD_ID_KEY);
        } else {
            downloadId = getArguments().getLong(DOWNLOAD_ID_KEY);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        alertDialogBuilder.setView(inflater.inflate(R.layout.dialog_user_manual_download, null))
                          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  cancelDownload();
                              }
                          });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // An outside touch is blocked, leaving Cancel and back as the only exits, and both remove
        // the download.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnKeyListener(this);
        return alertDialog;
    }

    private void cancelDownload() {
        DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // DownloadManager.remove cancels the download and deletes any downloaded file for that id.
        manager.remove(downloadId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(DOWNLOAD_ID_KEY, downloadId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            cancelDownload();
            // Returning true consumes the key, so back cancels the download without the dialog
            // dismissing itself.
            return true;
        }
        return false;
    }
}
