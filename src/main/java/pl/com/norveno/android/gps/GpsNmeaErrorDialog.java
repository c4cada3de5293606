/*
 * Shows a dialog that offers to email the NMEA log, a text file named nmea_log.txt in the app's
 * external files directory. onCreateDialog fills in the description and hands the log to
 * FileReaderAdapter, which shows one row per line. It also wires the send button to sendLog, which
 * attaches the same file through a FileProvider URI and opens a mail chooser; getMailSubject names
 * the app in the subject. Each step finds the file again through getNmeaLogFile and needs the
 * fragment to be attached to an activity.
 */
package pl.com.norveno.android.gps;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class GpsNmeaErrorDialog extends AppCompatDialogFragment {
	public static final String TAG = "GpsNmeaErrorDialog";
	private ListView crashReportList;
	private TextView expandCrashReport;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with no parent, since the builder below supplies the container through setView.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.crash_report_dialog, null);

		// The message template is filled with the internal GPS API label; Locale.ENGLISH keeps the
		// formatting the same whatever the device locale.
		String msg = String.format(Locale.ENGLISH, getString(R.string.gps_nmea_error_msg), getString(R.string.internalGPSapi));
		TextView desc = view.findViewById(R.id.crash_report_description);
		desc.setText(msg);
		crashReportList = view.findViewById(R.id.crash_report_ListView);

		// The adapter is created only after this check, because its constructor reads the whole
		// file at once.
		File nmeaLogFile = getNmeaLogFile();
		if (nmeaLogFile.isFile() && nmeaLogFile.exists()) {
			crashReportList.setAdapter(new FileReaderAdapter(inflater));
		} else {
			dismiss();
		}

		expandCrashReport = view.findViewById(R.id.crash_report_expand);
		expandCrashReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Works once: while the list is GONE a tap reveals it and hides the expand label,
				// so the label cannot be tapped again.
				if (crashReportList.getVisibility() == View.GONE) {
					crashReportList.setVisibility(View.VISIBLE);
					expandCrashReport.setVisibility(View.GONE);
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);

		builder.setPositiveButton(R.string.crash_report_dialog_send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				sendLog();
			}
		});
		// With a null listener the negative button just closes the dialog and nothing is sent.
		builder.setNegativeButton(R.string.crash_report_dialog_dontsend, null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	private void sendLog() {
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("text/plain");
		mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.report_email_address)});
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, getMailSubject());
		// The authority is the package name plus ".provider". It has to match a FileProvider
		// declared for this app whose paths cover the external files directory, or getUriForFile
		// throws IllegalArgumentException.
		mailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", getNmeaLogFile()));
		getActivity().startActivity(Intent.createChooser(mailIntent, getString(R.string.crash_report_dialog_chooser_mail_title)));
	}

	private String getMailSubject() {
		PackageManager pm = getActivity().getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = pm.getApplicationInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ignore) {
		}
		// If the package lookup fails, applicationInfo stays null and the name is empty, so the
		// subject is just "NMEA log"; a label such as "Foo" gives "Foo : NMEA log".
		final String applicationName = (String) (applicationInfo != null ? pm.getApplicationLabel(applicationInfo) : "");
		if(StringUtils.isNullOrEmpty(applicationName)) {
			return "NMEA log";
		}

		return applicationName + " : " + "NMEA log";
	}

	private File getNmeaLogFile() {
		// Passing null selects the app's top-level external files directory, the one place the
		// dialog, the adapter and sendLog all look.
		return new File(getActivity().getExternalFilesDir(null), "nmea_log.txt");
	}

	private String getReportContent() {
		File nmeaLogFile = getNmeaLogFile();
		if (nmeaLogFile.isFile() && nmeaLogFile.exists()) {
			StringBuilder sb = new StringBuilder();
			FileReader fileReader = null;
			BufferedReader bufferedReader = null;
			try {
				try {
					fileReader = new FileReader(nmeaLogFile);
					bufferedReader = new BufferedReader(fileReader);
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						sb.append(line).append('\n');
					}
				} finally {
					if (bufferedReader != null) {
						bufferedReader.close();
					}
					if (fileReader != null) {
						fileReader.close();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return sb.toString();
		}

		return null;
	}

	/**
	 * Backs the list with the log's lines, all loaded when the adapter is built, so scrolling
	 * never touches the file.
	 */
	private class FileReaderAdapter extends BaseAdapter {

		private List<String> lines;
		private LayoutInflater inflater;

		public FileReaderAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
			this.lines = loadLines();
		}

		/**
		 * Returns null only when the file is missing. If reading fails after the file is opened,
		 * the error is printed and the lines read so far are returned, so a partial log still
		 * shows.
		 */
		private List<String> loadLines() {
			File nmeaLogFile = getNmeaLogFile();
			if (nmeaLogFile.isFile() && nmeaLogFile.exists()) {
				List<String> retLines = new ArrayList<>();
				FileReader fileReader = null;
				BufferedReader bufferedReader = null;
				try {
					try {
						fileReader = new FileReader(nmeaLogFile);
						bufferedReader = new BufferedReader(fileReader);
						String line;
						while ((line = bufferedReader.readLine()) != null) {
							retLines.add(line);
						}
					} finally {
						if (bufferedReader != null) {
							bufferedReader.close();
						}
						if (fileReader != null) {
							fileReader.close();
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return retLines;
			}

			return null;
		}


		@Override
		public int getCount() {
			return lines.size();
		}

		@Override
		public Object getItem(int i) {
			return lines.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			String item = (String) getItem(i);
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.crash_report_line_row, null);
				holder = new ViewHolder();
				holder.tv = view.findViewById(R.id.crash_report_line_row_text);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.tv.setText(item);

			return view;
		}
	}

	private class ViewHolder {
		public TextView tv;
	}
}
