/*
 * Fetches the sourcetable of one NTRIP caster over a raw socket on a background thread and reports
 * back through a listener. The STR lines are kept in SharedPreferences with an expiry stamp one
 * day ahead. resolveServices starts an NTripRequestTask, whose doInBackground sends an HTTP/1.0
 * GET and collects the lines. Its onPostExecute then chooses exactly one listener callback: error
 * on failure, missing sourcetable for an empty reply on the root path, or the parsed services. The
 * listener also supplies the Context used for storage, and it is held by the task until the result
 * arrives.
 */
package pl.com.norveno.android.libs.gps.ntrip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NTripServiceResolver {

    private static final String TAG = "NTripServiceResolver";
    private static final String PKG_NAME = "pl.com.norveno.android.libs.gps.ntrip";

    private final NTripServiceResolverListener listener;
    private final String nTripServer;
    private final int port;
    private final String user;
    private final String pass;
    private final boolean backupPath;

    private static final String SOURCETABLE_KEYWORD = "SOURCETABLE";
    private static final String VALID_NTRIP_SERVICE_PREFIX = "STR;";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is added to the current time to form the expiry
     * stamp written after a successful fetch.
     */
    private static final long SERVER_CACHE_EXPIRES_IN = 24 * 60 * 60 * 1000; //1 day
    /**
     * Milliseconds passed to Socket.connect, so it bounds only the connection attempt.
     */
    private static final int TIMEOUT = 10000;
    private static final String USER_AGENT = "TAXUS IT Android app";

    private static final boolean USE_CACHE = false;
    /**
     * Preference keys are SERVER_PREFIX + host + ':' + port. For example, ntrip#host:2101 holds
     * the line set and ntrip#host:2101expires holds the expiry time, both in the PKG_NAME
     * preferences file.
     */
    private static final String SERVER_PREFIX = "ntrip#";
    private static final String EXPIRES_SUFFIX = "expires";
    private static final String BACKUP_PATH_SUFFIX = "/sourcetable.txt";

    /**
     * Result callbacks run on the main thread, from onPostExecute. Each request calls exactly one
     * of the three result methods.
     */
    public interface NTripServiceResolverListener {
        void nTripServicesResolved(List<NTripService> nTripServices);

        void nTripMissingSourceTable();

        void nTripError();

        Context getContext();
    }

    public NTripServiceResolver(
            NTripServiceResolverListener listener,
            String nTripServer,
            int port,
            String user,
            String pass) {

        // Delegates with appendBackupPath false, so the request targets the root path.
        this(listener, nTripServer, port, user, pass, false);
    }

    public NTripServiceResolver(
            NTripServiceResolverListener listener,
            String nTripServer,
            int port,
            String user,
            String pass,
            boolean appendBackupPath) {

        this.listener = listener;
        this.nTripServer = nTripServer;
        this.port = port;
        this.user = user;
        this.pass = pass;
        this.backupPath = appendBackupPath;
    }

    /**
     * Every call creates a new single-thread executor and task, so repeated calls run
     * independently and each reports its own result.
     */
    public void resolveServices() {
        final String thisServerPrefKey =
                SERVER_PREFIX + nTripServer + ":" + String.valueOf(port);

        getCacheExpireDate(thisServerPrefKey + EXPIRES_SUFFIX);
        getCachedServices(thisServerPrefKey);
        NTripServerParams serverParams = new NTripServerParams(nTripServer, port);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        new NTripRequestTask(listener, thisServerPrefKey, user, pass, backupPath)
                .executeOnExecutor(pool, serverParams);
    }

    private List<String> getCachedServices(String serverPrefKey) {
        SharedPreferences prefs = listener
                .getContext()
                .getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        Set<String> ret = prefs
                .getStringSet(serverPrefKey, new HashSet<String>());
        return new ArrayList<>(ret);
    }

    private long getCacheExpireDate(String prefKey) {
        SharedPreferences prefs = listener
                .getContext()
                .getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return prefs
                .getLong(prefKey, 0);
    }

    /**
     * Static nested class, so it keeps only the values passed in and holds no reference to the
     * resolver.
     */
    private static class NTripRequestTask extends AsyncTask<NTripServerParams, Void, List<String>> {

        private final NTripServiceResolverListener listener;
        private final String prefKey;
        private final String user;
        private final String pass;
        private final boolean backupPath;

        public NTripRequestTask(NTripServiceResolverListener listener,
                                String prefKey, String user, String pass,
                                boolean backupPath) {
            this.listener = listener;
            this.prefKey = prefKey;
            this.user = user;
            this.pass = pass;

            this.backupPath = backupPath;
        }

        @Override
        protected List<String> doInBackground(NTripServerParams... params) {
            Socket socket = new Socket();
            List<String> ret = null;

            BufferedReader reader = null;
            OutputStream streamOut = null;
            InputStream streamIn;
            try {
                // Any failure before ret is assigned, such as a refused or timed-out connect,
                // leaves ret null, which onPostExecute reports as nTripError.
                socket.connect(new InetSocketAddress(params[0].getHost(), params[0].getPort()), TIMEOUT);
                streamOut = socket.getOutputStream();
                streamIn = socket.getInputStream();

                final String crlf = "\r\n";
                // CRLF flag makes the encoded value end with its own line terminator
                String auth = Base64.encodeToString((user + ":" + pass).getBytes(), Base64.CRLF);
                // backupPath switches the request target from / to /sourcetable.txt.
                String sockCommand = "GET " + (backupPath ? BACKUP_PATH_SUFFIX : "/") + " HTTP/1.0" + crlf;
                sockCommand += "User-Agent: " + USER_AGENT + crlf;
                sockCommand += "Accept: */*" + crlf;
                sockCommand += "Connection: close" + crlf;
                // The Authorization header is added only when both user and pass are non-empty.
                // Because auth already ends in CRLF, the crlf appended next is the blank line that
                // ends the headers.
                if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass)) {
                    sockCommand += "Authorization: Basic " + auth;
                }
                sockCommand += crlf;

                streamOut.write(sockCommand.getBytes());
                streamOut.flush();
                reader = new BufferedReader(new InputStreamReader(streamIn));

                // From here on ret is non-null, so a read failure returns the lines gathered so
                // far rather than null.
                ret = new ArrayList<>();
                String firstLine = reader.readLine();
                // A reply whose first line does not start with SOURCETABLE yields an empty list.
                // Otherwise only lines beginning with STR; are kept and every other line is
                // skipped.
                if (firstLine != null && firstLine.startsWith(SOURCETABLE_KEYWORD)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith(VALID_NTRIP_SERVICE_PREFIX)) ret.add(line);
                    }
                } else {
                    ret = new ArrayList<>();
                }
            } catch (IOException e) {
                if (null != e.getMessage()) Log.e(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                if (null != e.getMessage()) Log.e(TAG, e.getMessage());
            } finally {
                // Runs whether or not the request succeeded. A failure while closing is only
                // logged and leaves ret unchanged.
                try {
                    if (null != reader) reader.close();
                    if (null != streamOut) streamOut.close();
                    socket.close();
                } catch (IOException e) {
                    if (null != e.getMessage()) Log.e(TAG, e.getMessage());
                } catch (IllegalArgumentException e) {
                    if (null != e.getMessage()) Log.e(TAG, e.getMessage());
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(List<String> sourceTableServices) {
            if (null != sourceTableServices) {
                if (sourceTableServices.isEmpty()) {
                    // An empty table counts as an error when the backup path was already used. On
                    // the root path it is reported as a missing sourcetable instead.
                    if (backupPath) {
                        listener.nTripError();
                    } else {
                        listener.nTripMissingSourceTable();
                    }
                } else {
                    String thisServerExpiresKey = prefKey + EXPIRES_SUFFIX;
                    SharedPreferences prefs = listener
                            .getContext()
                            .getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The raw lines are stored as a string set, so duplicates collapse and order
                    // is lost. apply writes to disk asynchronously.
                    editor.putStringSet(prefKey, new HashSet<>(sourceTableServices));
                    editor.putLong(thisServerExpiresKey,
                            (System.currentTimeMillis() + SERVER_CACHE_EXPIRES_IN));
                    editor.apply();
                    // Lines that fail parsing are dropped, so the delivered list can be empty even
                    // though lines were stored.
                    listener.nTripServicesResolved(parseServices(sourceTableServices));
                }
            } else {
                listener.nTripError();
            }
        }
    }

    /**
     * Parses each line independently with one shared parser, keeping valid services in input order
     * and logging each rejected line.
     */
    private static List<NTripService> parseServices(List<String> sourceTableServices) {
        List<NTripService> ret = new ArrayList<>(sourceTableServices.size());
        NTripServiceParser parser = new NTripServiceParser();
        for (String serviceSentence : sourceTableServices) {
            NTripService service = parser.fromString(serviceSentence);
            if (null != service) {
                ret.add(service);
            } else {
                Log.w(TAG, "Invalid NTrip service encountered, moving on");
            }
        }
        return ret;
    }

    /**
     * Immutable host and port, handed to the task as its AsyncTask parameter.
     */
    private static final class NTripServerParams {

        private final String host;
        private final int port;

        public NTripServerParams(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }
}
