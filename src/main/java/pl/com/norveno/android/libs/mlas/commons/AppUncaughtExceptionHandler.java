/*
 * Handles an uncaught exception by logging it, writing a crash report into the current project's
 * logs directory when external storage is writable, passing the exception on to the handler it
 * replaced, and then ending the process. App and device descriptions and the app label are read
 * once in the constructor, so the crash path reuses strings prepared earlier. The report holds a
 * dated header, both descriptions, the stack trace and a dump of the current logcat buffer.
 */
package pl.com.norveno.android.libs.mlas.commons;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.content.DeviceInfoHelper;
import pl.com.norveno.android.libs.commons.lang.CommonSecurityException;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

@SuppressWarnings("unused")
public class AppUncaughtExceptionHandler implements UncaughtExceptionHandler {

	private static final String TAG = AppUncaughtExceptionHandler.class.getSimpleName();
	
	public static final String LOG_DIR = "logs";
	public static final String LOGS_TO_SEND_DIR = "temp";
	public static final String LOG_EXTENSION = ".mlasLog";
	public static final String OLD_LOG_EXTENSION = ".log";
	private static final String LOG_NAME = "ExceptionLog-";

	private static final String FILE_DATE_TIME_FORMAT = "yyyy-MM-dd HH-mm-ss";
	private static final String LOG_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String NEW_LINE = "\n";
	private static final String TAB_SIGN = "\t";

	/**
	 * The handler that was in place before this one; when it is null, no delegation happens.
	 */
	private UncaughtExceptionHandler previousHandler;
	public final String appDescription;
	public final String deviceDescription;
	public final String appFullName;
	private final String reportAddress;
	
	/**
	 * Every descriptive string is built here, once, from the given context.
	 */
	public AppUncaughtExceptionHandler(Context context, UncaughtExceptionHandler previousHandler) {
		this.previousHandler = previousHandler;

		this.appDescription = DeviceInfoHelper.prepareAppInfo(context);
		this.deviceDescription = DeviceInfoHelper.prepareDeviceInfo(context);
		this.appFullName = getFullAppName(context);
		this.reportAddress = context.getString(R.string.report_email_address);
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	public void uncaughtException(Thread thread, Throwable ex) {
		// Security exceptions, whether thrown directly or as the direct cause, are noted first
		// and then handled like any other exception below.
		if ((ex instanceof CommonSecurityException) || (ex.getCause() instanceof CommonSecurityException)) {
			// Picks whichever of the exception or its cause matched the check above.
			CommonSecurityException commonSecurityException = (ex instanceof CommonSecurityException) ? (CommonSecurityException) ex : (CommonSecurityException) ex.getCause();
			Log.e(TAG, "Security exception: " + commonSecurityException.getMessage());
		}

		String tlogMessage = String.format("uncaughtException (thread=%s): %s", thread.toString(), ex.getMessage());
		Log.e(TAG, tlogMessage);
		ex.printStackTrace();
		
		logToFile(ex);
		
		// Delegation comes after the file is written, so the report exists even if the previous
		// handler ends the process itself.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
		exitApp();
	}
	
	/**
	 * Kills this process by its pid; System.exit with status 10 only takes effect if the kill has
	 * not already ended it.
	 */
	private void exitApp() {
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
		System.exit(10);
	}
	
	@SuppressWarnings("deprecation")
	private String getFullAppName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int labelIdent = applicationInfo.labelRes;
		return context.getString(labelIdent);
	}
	
	/**
	 * Any IOException while creating or writing the file is printed and swallowed, so the crash
	 * path still goes on to delegation and exit; for example, if mkdirs cannot create the
	 * directory, the FileWriter constructor fails here.
	 */
	private void logToFile(Throwable throwable) {
		//TODO: to chyba powinno byc osobna metoda saveLog(String log)
		if (!checkForExternalStorage()) {
			return;
		}

		String logFileName = prepareLogFileName();
		// create logs dir in the current project dir and save in it
		File baseDir = new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName());
		// The resulting file is projectsPath/currentProjectName/logs/ExceptionLog-<time>.mlasLog.
		File logsDirectory = new File(baseDir, LOG_DIR);
		logsDirectory.mkdirs();
		File logFile = new File(logsDirectory, logFileName);
		
		try {
			StringWriter stringWriter = new StringWriter();
			FileWriter fileWriter = new FileWriter(logFile);
            try {
                fileWriter.write(TAB_SIGN);
                fileWriter.write("Date: ");
                fileWriter.write(getNowDateTime(LOG_DATE_TIME_FORMAT));
                fileWriter.write(NEW_LINE);
                fileWriter.write(appDescription);
                fileWriter.write(NEW_LINE);
                fileWriter.write(NEW_LINE);
                fileWriter.write(deviceDescription);
                fileWriter.write(NEW_LINE);
                fileWriter.write(NEW_LINE);
                fileWriter.write(NEW_LINE);

                throwable.printStackTrace(new PrintWriter(stringWriter));
                fileWriter.write(stringWriter.toString());
                fileWriter.write(NEW_LINE);
                fileWriter.write(NEW_LINE);
                fileWriter.write(NEW_LINE);

                fileWriter.write("Recent Log");
                fileWriter.write(NEW_LINE);
                // logcat -d dumps the buffer and exits, so readLine eventually returns null and
                // the loop ends.
                Process process = Runtime.getRuntime().exec("logcat -d");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    fileWriter.write(line);
                    fileWriter.write(NEW_LINE);
                }
            }
            finally {
                fileWriter.close();
                stringWriter.close();
            }
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only for MEDIA_MOUNTED; a read-only mount or any other state gives false, and
	 * then no report is written.
	 */
	private boolean checkForExternalStorage() {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		}

		return mExternalStorageAvailable && mExternalStorageWriteable;
	}
	
	/**
	 * Unlike the log-line format, the file-name format uses hyphens in the time, so the name has
	 * no colons; two crashes in the same second get the same name.
	 */
	private String prepareLogFileName() {
		String result = LOG_NAME;
		result += getNowDateTime(FILE_DATE_TIME_FORMAT);
		result += LOG_EXTENSION;
		
		return result;
	}

	/**
	 * A fresh formatter is made on each call, with Locale.ENGLISH so digits and separators do not
	 * follow the device locale.
	 */
	private String getNowDateTime(String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
		
		return sdf.format(new Date());
	}
}
