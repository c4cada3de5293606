/*
 * Shows a crash-report prompt and, when the user taps Send, mails the app's pending crash logs as
 * attachments. Pending logs are the `.mlasLog` files in a `logs` directory next to the vector
 * database. The Send handler runs a fixed sequence: `prepareLogsToSend` copies them into
 * `logs/temp`, `getLogFilesToSend` lists those copies into `logsToSend`, and then `sendLog` or
 * `sendEmail` builds the mail intent. Finally `setLogsAsOld` renames the originals so they are not
 * offered again. The shared `logsToSend` list is also what `FileReaderAdapter` reads from.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class CrashReportDialog extends AppCompatDialogFragment {

    public static final String TAG = "CrashReportDialog";
    private static final String FILES_TO_SEND_KEY = "fileToSend";

    /**
     * Absolute paths of the temp copies to attach; null until Send is pressed, then refilled on
     * each press.
     */
    private ArrayList<String> logsToSend;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null root because the AlertDialog, not a parent view group, hosts the
        // layout.
        View view = getActivity().getLayoutInflater().inflate(R.layout.crash_report_dialog, null);
        ((TextView) view.findViewById(R.id.crash_report_description)).setText(R.string.crash_report_dialog_report_received);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.crash_report_dialog_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The copy must run before the listing, because `getLogFilesToSend` only looks in
                // `logs/temp`.
                prepareLogsToSend();
                logsToSend = getLogFilesToSend();
                // With no pending logs the user still gets a blank mail to the report address;
                // otherwise the logs are attached.
                if (logsToSend.isEmpty()) {
                    sendEmail();
                } else {
                    sendLog();
                    // Runs after the intent is started and renames only the originals; the
                    // attachments point at the temp copies, so they are unaffected.
                    setLogsAsOld();
                }
            }
        });
        builder.setNegativeButton(R.string.crash_report_dialog_dontsend, null);

        AlertDialog dialog = builder.create();
        // Tapping outside closes the dialog the same way "don't send" does, with nothing sent.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current list under `FILES_TO_SEND_KEY`; the value may be null if Send was
        // never pressed.
        outState.putStringArrayList(FILES_TO_SEND_KEY, logsToSend);
        super.onSaveInstanceState(outState);
    }

    private void sendEmail() {
        // A mailto URI of the form `mailto:<address>?subject=<subject>`, with both parts taken
        // from string resources.
        String uriText =
                "mailto:" + getString(R.string.report_email_address) +
                        "?subject=" + getString(R.string.crash_report_dialog_email_subject);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriText));

        emailIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.crash_report_dialog_chooser_mail_title));

        // If no installed app handles SENDTO for mailto, nothing is started and the tap has no
        // visible effect.
        if (emailIntent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    private void sendLog() {
        // Two or more files need ACTION_SEND_MULTIPLE with a list of streams, while exactly one
        // uses ACTION_SEND with a single stream. An empty list matches neither branch.
        if (logsToSend.size() > 1) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL,  new String[]{getString(R.string.report_email_address)});
            // The subject is the first file's name, for example `crash1.mlasLog` when that file is
            // first in the list.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, new File(logsToSend.get(0)).getName());
            emailIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.crash_report_dialog_chooser_title));
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : logsToSend) {
                // The authority is the package name plus `.provider`. FileProvider throws
                // IllegalArgumentException unless a provider with that authority exists and its
                // configured paths cover `logs/temp`.
                Uri contentUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider",  new File(path));
                uris.add(contentUri);
            }

            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(emailIntent);
        } else if (logsToSend.size() == 1) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.report_email_address)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, new File(logsToSend.get(0)).getName());
            emailIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.crash_report_dialog_chooser_title));

            Uri contentUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider",  new File(logsToSend.get(0)));
            emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Installs a VM policy built with no detections, replacing whatever policy was active,
            // just before the single-file send starts.
            StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
            StrictMode.setVmPolicy(policy);
            startActivity(emailIntent);
        }
    }

    /**
     * Lists the lines of the first file in `logsToSend`, one row per line. The lines are read
     * once, when the adapter is constructed, so it must be created after `logsToSend` is filled.
     */
    private class FileReaderAdapter extends BaseAdapter {
        private List<String> lines;
        private LayoutInflater inflater;

        public FileReaderAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            lines = loadLines();
        }

        private List<String> loadLines() {
            List<String> linesToReturn = new ArrayList<String>();
            // Returns null, not an empty list, when there is nothing to send.
            if (logsToSend != null && logsToSend.size() > 0) {
                FileReader fr = null;
                BufferedReader br = null;
                // On a read error the stack trace is printed and the lines read so far are still
                // returned.
                try {
                    try {
                        fr = new FileReader(logsToSend.get(0));
                        br = new BufferedReader(fr);

                        String line;
                        while ((line = br.readLine()) != null) {
                            linesToReturn.add(line);
                        }
                    } finally {
                        if (br != null) {
                            br.close();
                        }
                        if (fr != null) {
                            fr.close();
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return null;
            }
            return linesToReturn;
        }

        @Override
        public int getCount() {
            return lines.size();
        }

        @Override
        public Object getItem(int position) {
            return lines.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row ids cannot tell lines apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String line = (String) getItem(position);
            ViewHolder holder = null;
            // A recycled row keeps its holder in the view tag, so only its text is reset. A new
            // row is inflated and tagged once.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.crash_report_line_row, null);
                holder = new ViewHolder();
                holder.tv = convertView.findViewById(R.id.crash_report_line_row_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setText(line);
            return convertView;
        }

    }

    private class ViewHolder {
        public TextView tv;
    }

    private void prepareLogsToSend() {
        // Resolves `logs` beside the database file. For example, a database at `/x/maps/vector.db`
        // gives `/x/maps/logs`, with the copies going into `/x/maps/logs/temp`.
        File logsDir = new File(new File(AppProperties.getInstance().getVectorDbPath()).getParent(), "logs");
        final File logDirTemp = new File(logsDir, "temp");
        logDirTemp.mkdirs();

        // Empties the temp directory first so copies from an earlier send are not attached again.
        // Only plain entries directly inside are deleted.
        for (File fileToDelete : logDirTemp.listFiles()) {
            fileToDelete.delete();
        }

        // Copies each pending log byte for byte under the same name. A file that fails to open or
        // copy is logged and skipped, and the loop moves on to the next one.
        for (File inputLogFile : getLogFiles()) {
            InputStream in = null;
            OutputStream out = null;

            try {
                in = new FileInputStream(inputLogFile);
                out = new FileOutputStream(new File(logDirTemp, inputLogFile.getName()));

                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until `read` returns -1 at end of file.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                in.close();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the streams again for the case where an exception skipped the closes in
                // the try block; a second close of an already closed stream has no effect.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setLogsAsOld() {
        final File[] logFiles = getLogFiles();
        if (logFiles != null && logFiles.length > 0) {
            for (File logFile : logFiles) {
                // Renames, for example, `a.mlasLog` to `a.log`, which the `.mlasLog` filter in
                // `getLogFiles` then ignores. The replacement applies to the whole path string.
                logFile.renameTo(new File(logFile.getPath().replace(".mlasLog", ".log")));
            }
        }
    }

    private File[] getLogFiles() {
        File logsDir = new File(new File(AppProperties.getInstance().getVectorDbPath()).getParent(), "logs");
        // Lists only names ending in `.mlasLog` in `logs` itself; the `temp` subdirectory and
        // renamed `.log` files are excluded.
        return logsDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".mlasLog");
            }
        });
    }

    private ArrayList<String> getLogFilesToSend() {
        final File logDirTemp = new File(
                new File(AppProperties.getInstance().getVectorDbPath()).getParent(), "logs");
        final File logDir = new File(logDirTemp, "temp");

        // Lists the copies made by `prepareLogsToSend`, which keep their `.mlasLog` names.
        File filesToSend[] = logDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".mlasLog");
            }
        });
        ArrayList<String> filesToSendStrings = new ArrayList<String>();

        for (int i = 0; i < filesToSend.length; i++) {
            filesToSendStrings.add(filesToSend[i].getPath());
        }
        return filesToSendStrings;
    }
}
