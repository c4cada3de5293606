/*
 * Replays a recorded NMEA log as if it came from a live receiver. startReading launches a
 * background task that loads the log named by the mockNmeaLogPath preference and keeps each
 * timestamped line. The task then publishes the sentences one by one with the recorded gaps
 * between them, looping over the list until stopReading clears mockReadingMode or cancels the
 * task. Published sentences reach the inherited NMEA parser on the UI thread through
 * onProgressUpdate, and getLastGpsPacketData builds packets from the parsed values and the current
 * component state. setAppContext must run before startReading, because both geoid loading and the
 * parser use the context.
 */
package pl.com.norveno.android.libs.gps.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogMock;

/**
 * This class mocks a GPS sensor by replaying timestamped NMEA sentences from a log file
 * to {@link GpsReaderAdapter}.
 */
public class GpsReaderMock extends GpsComponentBaseNmea implements GpsReader {
    private final static String TAG = "GpsReaderMock";

    private static final int readFrequencyDefault = 400;
    private Context context;

    /**
     * True from startReading until stopReading; both background loops test it on every pass, so
     * clearing it ends the replay even without cancellation.
     */
    private boolean mockReadingMode;
    /**
     * Replaced on every start and set to null on stop, so at most one replay task is referenced at
     * a time.
     */
    private MockSentencesReader mockSentencesReader;

    private GpsComponentState state = new GpsComponentState(
            GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString());

    public GpsReaderMock() {
    }

    @Override
    public void startReading() {
        // Runs on every start, before the replay task exists, and needs the context set by
        // setAppContext.
        GeoidsHelper.loadGeoidsFrom("polandExtra.gsf", context);

        // Restarting while a replay runs first stops and cancels the old task before a new one is
        // created.
        if (mockReadingMode) {
            stopReading();
        }
        state = new GpsComponentState(GpsComponentStateType.SEARCHING, GpsComponentStateType.SEARCHING.toString());
        mockSentencesReader = new MockSentencesReader();
        mockReadingMode = true;
        // The thread pool executor lets this long-running task run beside other AsyncTasks instead
        // of blocking the default serial queue.
        mockSentencesReader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void stopReading() {
        state = new GpsComponentState(GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString());

        // The flag guard means a second stopReading call only resets the state.
        if (mockReadingMode) {
            mockReadingMode = false;
            if (mockSentencesReader != null) {
                if (mockSentencesReader.getStatus() != AsyncTask.Status.FINISHED
                        && !mockSentencesReader.isCancelled()) {
                    // cancel(true) also interrupts the worker thread, which ends a pending
                    // Thread.sleep in the replay loop with InterruptedException.
                    mockSentencesReader.cancel(true);
                }
                mockSentencesReader = null;
            }
        }
    }

    @Override
    public GpsReaderAdapter.GpsReadingStatus isReading() {
        return mockReadingMode ? GpsReaderAdapter.GpsReadingStatus.READING
                : GpsReaderAdapter.GpsReadingStatus.NOT_READING;
    }

    @Override
    public GpsPacketData getLastGpsPacketData() {
        // The packet is built by the inherited NMEA code from the last parsed sentences together
        // with this reader's current state.
        return createPacketDataFromNmea(state);
    }

    private void handleNmeaSentence(String nmeaSentence) {
        parseNmeaSentence(nmeaSentence);
    }

    @Override
    public GpsReader.ConfigType  getConfigType() {
        return GpsReader.ConfigType.CONFIG_DIALOG;
    }

    @Override
    public Intent getConfigActivityIntent(Context context) {
        return null;
    }

    @Override
    public AppCompatDialogFragment getConfigDialog(Context context, GpsComponentConfigDialogFeedback gpsComponentConfigDialogFeedback) {
    	GpsComponentConfigDialogMock dialog = new GpsComponentConfigDialogMock();
    	dialog.setGpsComponentConfigDialogFeedback(gpsComponentConfigDialogFeedback);
    	return dialog;
    }

    @Override
    public boolean isConfigured() {
        GpsProperties gpsProperties = GpsProperties.getInstance();
    	// Configured only means a log path is set; whether the file exists is checked later by the
    	// replay task.
    	return !StringUtils.isNullOrEmpty(gpsProperties.getPreference("mockNmeaLogPath"));
    }

	@Override
	public GpsComponentState getState() {
		return state;
	}

    @Override
    public int getNameResId() {
        return R.string.mockGPS;
    }

    @Override
    public void setAppContext(Context context) {
        this.context = context;
        // Also initialises the inherited NMEA parser that handleNmeaSentence relies on.
        initNmeaParser(context);
    }

    @Override
    public boolean isAdvancedGps() {
        return false;
    }

    /**
     * Reads the log in doInBackground and pushes each sentence through publishProgress, so parsing
     * happens in onProgressUpdate on the UI thread.
     */
    private class MockSentencesReader extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... params) {
            BufferedReader rdr = null;
            try {
                GpsProperties gpsProperties = GpsProperties.getInstance();
                String mockNmeaLogPath = gpsProperties.getPreference("mockNmeaLogPath");
                // With an empty path nothing is replayed; the task returns and onPostExecute stops
                // reading.
                if (mockNmeaLogPath.length() > 0) {
                    File nmeaFile = new File(mockNmeaLogPath);
                    if (nmeaFile.exists()) {
                        rdr = new BufferedReader(new FileReader(nmeaFile));
                    } else {
                        // The missing-file message travels the same progress path as a sentence,
                        // then stopReading clears the flag so no replay starts.
                        publishProgress(context.getString(R.string.picked_nmea_not_exists));
                        stopReading();
                        return null;
                    }


                    List<SentenceWithTimestamp> sentencesToMock = new ArrayList<>();

                    String sentenceToMock;
                    // Each log line is expected as a timestamp in this pattern, two spaces, then
                    // the payload.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                    while (mockReadingMode && !isCancelled()) {
                        while (mockReadingMode && !isCancelled() && rdr.ready()) {
                            sentenceToMock = rdr.readLine();
                            // At end of file the reader is reopened from the start; the loading
                            // loop goes on only while ready() still reports buffered data.
                            if (sentenceToMock == null) {
                                rdr.close();
                                rdr = new BufferedReader(new FileReader(nmeaFile));
                                continue;
                            }

                            SentenceWithTimestamp sentenceWithData = null;
                            // Satellite lines may hold more than two double-space-separated parts,
                            // so two or more are accepted and the timestamp comes from the first
                            // part.
                            if (sentenceToMock.contains("packageSatats")) {
                                // satellite info line, kept whole
                                String[] arrayTime2Sentence = sentenceToMock.split("  ");
                                if (arrayTime2Sentence != null && arrayTime2Sentence.length >= 2) {
                                    try {
                                        sentenceWithData = new SentenceWithTimestamp(sentenceToMock, dateFormat.parse(arrayTime2Sentence[0]).getTime());
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    if (sentenceWithData != null) {
                                        sentencesToMock.add(sentenceWithData);
                                    }
                                }
                            } else if (sentenceToMock.contains("  $")) {
                                String[] arrayTime2Sentence = sentenceToMock.split("  ");
                                if (arrayTime2Sentence != null && arrayTime2Sentence.length == 2) {
                                    try {
                                        sentenceWithData = new SentenceWithTimestamp(arrayTime2Sentence[1], dateFormat.parse(arrayTime2Sentence[0]).getTime());
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    if (sentenceWithData != null) {
                                        sentencesToMock.add(sentenceWithData);
                                    }
                                }
                            }
                        }

                        // Replays the loaded list from its start on every pass until reading
                        // stops; with fewer than two entries the for loop does nothing and this
                        // loop just repeats.
                        while (mockReadingMode && !isCancelled()) {
                            // Stops one short of the end because each delay needs the next entry's
                            // timestamp, so the last entry is never published.
                            for (int n = 0; n < sentencesToMock.size() - 1; n++) {
                                if (sentencesToMock.get(n).sentence.contains("packageSatats")) {
                                    // satellite info is only logged
                                    Log.d(TAG, sentencesToMock.get(n).sentence);
                                } else {
                                    publishProgress(sentencesToMock.get(n).sentence);
                                    // Sleeps for the logged gap, e.g. 10:00:00.000 then
                                    // 10:00:00.400 gives 400 ms; a later entry with an earlier
                                    // time gives no delay.
                                    Thread.sleep(Math.max(0L, sentencesToMock.get(n + 1).timestamp - sentencesToMock.get(n).timestamp));
                                }

                            }
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                if (rdr != null) {
                    try {
                        rdr.close();
                    } catch (IOException ignored) {
                        Log.e(TAG, ignored.toString());
                        ignored.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread, so the inherited parser is fed from that thread only.
            handleNmeaSentence(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            // A task that ends on its own, e.g. after an empty path or an IOException, resets the
            // flag and state through stopReading.
            if (!isCancelled()) {
                stopReading();
            }
            super.onPostExecute(s);
        }
    }

    /**
     * One kept log entry; timestamp is milliseconds from the SimpleDateFormat parse and sets the
     * sleep before the following entry.
     */
    class SentenceWithTimestamp {
        public final String sentence;
        public final Long timestamp;

        public SentenceWithTimestamp(String sentence, Long timestamp) {
            this.sentence = sentence;
            this.timestamp = timestamp;
        }
    }



}
