/*
 * Sets up the XLog library lazily, on the first call to log, and then sends every log call to it
 * at debug level. The shared instance from getInstance holds an isInitialised flag. While that
 * flag is false, log runs tryToInitializeIt. That method registers formatters for headers, byte
 * arrays and lists, builds a file printer for the noteSyncLog directory beside the meta database,
 * calls XLog.init, and deletes syncLog_*.zip files next to that directory. XLog must be
 * initialised before any XLog call, which is why log checks the flag first.
 */
package pl.com.jalrovia.sync.logger;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.PatternFlattener;
import com.elvishew.xlog.formatter.message.object.ObjectFormatter;
import com.elvishew.xlog.formatter.message.throwable.DefaultThrowableFormatter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy2;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

import pl.com.norveno.android.libs.properties.AppProperties;

public class XlogInitialisator {

    private static XlogInitialisator mInstance;
    /**
     * Set to true only after XLog.init and the zip cleanup have both returned. If either throws,
     * it stays false and the next log call runs the whole setup again.
     */
    private boolean isInitialised;

    /**
     * Synchronized on the class, so two threads making the first call still share one instance.
     */
    public synchronized static XlogInitialisator getInstance() {
        if (mInstance == null) {
            mInstance = new XlogInitialisator();
        }
        return mInstance;
    }

    /**
     * The order is config, printer, XLog.init, zip cleanup, and only then the flag, so the flag
     * never reports success before XLog is ready.
     */
    private void tryToInitializeIt() {
        if(!isInitialised) {

            // Each addObjectFormatter binds a formatter to one class, and XLog applies it when the
            // logged object is of that class. Throwables go through DefaultThrowableFormatter
            // instead.
            LogConfiguration config = new LogConfiguration.Builder()
                    .addObjectFormatter(Header.class, new ObjectFormatter<Header>() {
                        @Override
                        public String format(Header data) {
                            return "Header - " + data.getName() + " : " + data.getValue();
                        }
                    })
                    .addObjectFormatter(byte[].class, new ObjectFormatter<byte[]>() {
                        @Override
                        public String format(byte[] data) {
                            // A null or zero-length array gives a fixed text. Otherwise the bytes
                            // are decoded with the platform default charset.
                            if (data == null || data.length <= 0)
                                return "byte[] is null or empty";
                            return new String(data);
                        }
                    })
                    .addObjectFormatter(List.class, new ObjectFormatter<List>() {
                        @Override
                        public String format(List data) {
                            // Elements are appended with no separator, so a list of "a" and "b"
                            // prints as "[ ab ]".
                            StringBuilder sb = new StringBuilder("[ ");
                            if (data == null || data.size() <= 0)
                                return "List is null or empty";
                            // Each element must be non-null, because toString is called on it.
                            for (Object object : data) {
                                sb.append(object.toString());
                            }
                            sb.append(" ]");
                            return sb.toString();
                        }
                    })
                    .addObjectFormatter(ArrayList.class, new ObjectFormatter<ArrayList>() {
                        @Override
                        public String format(ArrayList data) {
                            // Unlike the List formatter, this one uses ArrayList.toString, which
                            // separates elements with commas: "a" and "b" print as "[a, b]".
                            if (data == null || data.size() <= 0)
                                return "List is null or empty";
                            return data.toString();
                        }

                    })
                    .addObjectFormatter(Header[].class, new ObjectFormatter<Header[]>() {
                        @Override
                        public String format(Header[] data) {
                            // The array must be non-null. Each header is followed by the marker
                            // ^*^, so headers h1 and h2 print as "{ h1^*^h2^*^ }".
                            StringBuilder sb = new StringBuilder("{ ");
                            for (Header header : data) {
                                sb.append(header.toString());
                                sb.append("^*^");
                            }
                            sb.append(" }");
                            return sb.toString();
                        }
                    })
                    .throwableFormatter(new DefaultThrowableFormatter())
                    .build();

            // Calling prepareLogDir here creates the directory, if it is missing, before the
            // printer gets its path.
            Printer filePrinter = new FilePrinter                      // Printer that print the log to the file system
                    .Builder(prepareLogDir().getAbsolutePath())          // Specify the path to save log file
                    .fileNameGenerator(new DateFileNameGenerator())
                    .backupStrategy(new FileSizeBackupStrategy2(1024 * 1024 * 5, 0))
                    .cleanStrategy(new FileLastModifiedCleanStrategy(1000L * 60 * 60 * 24 * 14)) //Delete logs older than 14 days.
                    .flattener(new PatternFlattener("{d yyyy-MM-dd HH:mm:ss} {l}|{t}: {m}"))
                    .build();

            // Initialize XLog
            XLog.init(config, filePrinter);
            // Runs after XLog.init, so a failure here leaves XLog set up while isInitialised stays
            // false.
            removeOldZipFiles();
            isInitialised = true;
        }
    }

    /**
     * Deletes every file named syncLog_*.zip from the parent of the log directory, which is also
     * the directory of the meta database. Delete results are ignored. The parent must be a
     * readable directory, because the listFiles result is iterated directly.
     */
    private void removeOldZipFiles() {
        for (File file : getLogDir().getParentFile().listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String fileName = pathname.getName();
                if(fileName.startsWith("syncLog_") && fileName.endsWith(".zip")) {
                    return true;
                }
                return false;
            }
        })){
        file.delete();
        }

    }

    /**
     * Public and static, so callers can get the directory without calling log. An existing
     * directory is kept, a missing path is created with its parents, and a non-directory entry at
     * the path is deleted.
     */
    public static File prepareLogDir() {
        File logDir = getLogDir();


        if (logDir.exists()) {
            if (logDir.isDirectory()) {

            } else {
                logDir.delete();
            }
        } else {
            logDir.mkdirs();
        }
        return logDir;

    }

    /**
     * Resolved on every call: for a meta database at /data/app/meta.db the result is
     * /data/app/noteSyncLog.
     */
    private static File getLogDir() {
        return new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(),"noteSyncLog");
    }

    /**
     * Initializes log(s) if not initialized and logs the message at debug level
     * @param tag if null or empty, default XLog tag is used
     * @param message if type of throwable, logged as "Exception" with the throwable, otherwise logged as object
     */
    public void log(String tag, Object message) {
        if (!isInitialised) {
            tryToInitializeIt();
        }
        // A null or empty tag uses XLog's untagged logger.
        if (tag == null || tag.isEmpty()) {
            if (message instanceof Throwable) {
                XLog.d((Throwable)message);
            } else {
                XLog.d(message);
            }
        } else {
            if (message instanceof Throwable) {
                // With a tag, a Throwable is logged under the fixed message "Exception" together
                // with the formatted throwable.
                XLog.tag(tag).d("Exception", ((Throwable)message));
            } else {
                // Other messages go through the formatter registered for their class, such as the
                // Header one above.
                XLog.tag(tag).d(message);
            }
        }
    }
}
