/*
 * Runs one background AsyncTask that connects to a Bluetooth rangefinder by address, reads ASCII
 * lines from an RFCOMM socket and turns them into callbacks. The worker thread reports everything
 * as strings through publishProgress: either SurveyToolState names or raw device lines.
 * onProgressUpdate, on the UI thread, parses lines starting with "$" as NMEA and forwards PLTIT
 * points, and turns other strings back into states for the state listener. The reading flag is
 * shared by the UI and worker threads and ends both the reconnect loop and the read loop.
 * stopReading clears it and closes the socket, which unblocks the worker.
 */
package pl.com.norveno.android.rangefinder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import pl.com.norveno.android.libs.gps.nmea.NmeaParser;
import pl.com.norveno.android.libs.gps.nmea.PLTIT;
import pl.com.norveno.android.libs.mlas.R;

public class RangefinderConnection {
    static final boolean DEBUG = false;

    static final String TAG = RangefinderConnection.class.getSimpleName();
    private final Context context;
    private final String btDeviceAddress;

    private final OnRangefinderStateChange onRangefinderStateChange;
    private final OnRangefinderNewPoint onRangefinderPoint;

    /**
     * Null until startReading finds an adapter, and set back to null by stopReading.
     */
    private BluetoothRangefinderTask btReaderTask = null;

    /**
     * Czas pomiedzy odczytem kolejnych danych
     */
    private static final int readFrequencyDefault = 500;

    /**
     * Tworzy połączenie z dalmierzem Bluetooth o podanym adresie.
     */
    public RangefinderConnection(Context context, String btDeviceAddress,
                                 OnRangefinderNewPoint onRangefinderPoint,
                                 OnRangefinderStateChange onRangefinderStateChange) {
        this.onRangefinderStateChange = onRangefinderStateChange;
        this.onRangefinderPoint  = onRangefinderPoint;
        this.btDeviceAddress = btDeviceAddress;
        this.context = context;
    }

    public boolean isReadingRangefinder() {
        return btReaderTask != null && btReaderTask.isReading();
    }

    /**
     * Uruchamia w tle zadanie odczytujące kolejne komunikaty z dalmierza
     */
    public synchronized void startReading() {
        // With no adapter, no task is created and no state is reported, so the caller's last state
        // (CONNECTING when started from RangefinderComponent) stays as it is.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null) {
            Log.w(TAG, "There is no bluetooth device adapter");
            return;
        }

        // The task runs on THREAD_POOL_EXECUTOR, so its long blocking connect and read calls do
        // not hold up AsyncTasks on the default serial executor.
        btReaderTask = new BluetoothRangefinderTask(bluetoothAdapter, btDeviceAddress);

        // Uruchomienie odczytu
        btReaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Wycofuje obsługę ewentualnego odczytu
     */
    public synchronized void stopReading() {
        // Only a task whose flag is still true is stopped. After a stop, or after onPostExecute,
        // the reference is dropped.
        if (btReaderTask != null && btReaderTask.reading) {
            btReaderTask.stopReading();
            btReaderTask = null;
        }
    }

    /**
     * Zadanie łączące się z dalmierzem przez Bluetooth, odczytujące od niego dane
     * i wysyłające mu co jakiś czas zapytanie identyfikacyjne.
     *
     */
    private class BluetoothRangefinderTask extends AsyncTask<Void, String, String> {
        /**
         * Assigned only after connect succeeds, so closeBtSocket only closes a connected socket.
         * Closing it from the UI thread makes a blocking read throw IOException and end the read.
         */
        private BluetoothSocket btSocket = null;
        private final BluetoothAdapter bluetoothAdapter;
        private final String deviceAddress;
        /**
         * True from construction, so isReading reports true before the socket connects. Only
         * stopReading sets it to false.
         */
        private boolean reading = true;

        public BluetoothRangefinderTask(BluetoothAdapter bluetoothAdapter, String deviceAddress) {
            this.bluetoothAdapter = bluetoothAdapter;
            this.deviceAddress = deviceAddress;
        }

        @Override
        protected String doInBackground(Void... params) {

            // If the device cannot be resolved, the task ends at once, and onPostExecute then
            // clears the flag.
            BluetoothDevice btRangefinderDevice = discoverRangefinderDevice();
            if(btRangefinderDevice == null) {
                return null;
            }

            // Reconnect loop: each pass creates a fresh socket. A failed connect closes that
            // socket, waits 500 ms and tries again. A read that ends normally, for example after a
            // silence timeout, also leads to a new pass while reading is true.
            while (reading) {
                final BluetoothSocket rangefinderSocket = createInsecureSocket(btRangefinderDevice);
                // A null socket only comes from a reflection failure in createInsecureSocket,
                // which is not retried: CAN_NOT_CONNECT is reported and the loop ends.
                if (rangefinderSocket == null) {
                    publishProgress(SurveyToolState.CAN_NOT_CONNECT.toString());
                    break;
                }

                try {
                    rangefinderSocket.connect();
                    btSocket = rangefinderSocket;

                    // Published only after connect succeeds; the component then shows its toast
                    // and closes the wait dialog.
                    publishProgress(SurveyToolState.CONNECTED.toString());

                    // Blokuje do czasu zgubienia połączenia
                    readRangefinderDataFromSocket(rangefinderSocket);

                } catch(IOException e) {
                    Log.e(TAG, "doInBackground(...) - IOException: " + e.toString());
                    e.printStackTrace();
                    try {
                        rangefinderSocket.close();
                    } catch (IOException e2) {
                        Log.w(TAG, "Socket close failed: " + e2.getMessage());
                    }
                    // The retry delay is skipped after stopReading, so the loop exits without
                    // waiting.
                    if(reading) {
                        // Opóznienie, ponowny connect
                        try {
                            Thread.sleep(readFrequencyDefault);
                        } catch (InterruptedException e1) {
                            Log.w(TAG, "Sleep was interrupted: " + e1.getMessage());
                        }
                    }
                }
            }


            return null;
        }

        public void stopReading() {
            reading = false;
            closeBtSocket();
        }

        public boolean isReading() {
            return reading;
        }

        /**
         * Returns the device for the configured address, or null after reporting why:
         * BLUETOOTH_OFF when the adapter is disabled, or CAN_NOT_CONNECT when no device comes
         * back.
         */
        private BluetoothDevice discoverRangefinderDevice() {
            if(bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    BluetoothDevice btRangefinderDevice = null;
                    try {
                        // Pobranie istniejącego
                        btRangefinderDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);

                    } finally {
                        // Discovery is cancelled before connecting, since an ongoing discovery
                        // slows RFCOMM connection attempts. A false result is only logged.
                        if(!bluetoothAdapter.cancelDiscovery()) {
                            Log.w(TAG, "BluetoothAdapter cancelDiscovery() result with false, btRangefinderDevice=" + btRangefinderDevice);
                        }
                    }

                    if (btRangefinderDevice == null) {
                        // Jeśli zostanie zwrócone null oznacza, że urządzenie nie zostało odnalezione
                        publishProgress(SurveyToolState.CAN_NOT_CONNECT.toString());
                    }
                    return btRangefinderDevice;
                } else {
                    Log.w(TAG, "Bluetooth wyłączony");
                    // Makes the component register its adapter receiver. The task then ends,
                    // because null is returned.
                    publishProgress(SurveyToolState.BLUETOOTH_OFF.toString());
                }
            } else {
                Log.w(TAG, "Brak wsparcia dla Bluetooth");
            }

            return null;
        }

        private void readRangefinderDataFromSocket(BluetoothSocket rangefinderSocket) {
            try {
                // The input is decoded as US-ASCII.
                InputStreamReader mmInStream = new InputStreamReader(rangefinderSocket.getInputStream(), "US-ASCII");
                OutputStream mmOutStream = null;
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(mmInStream);
                    mmOutStream = rangefinderSocket.getOutputStream();

                    // Counts consecutive checks with nothing to read. Example: eight empty checks
                    // of 500 ms each bring it to 8. The next pass sends the query and waits 1500
                    // ms, and if nothing is ready the count reaches 9 and DISCONNECTED is
                    // reported, after about 5.5 s of silence. Any received line sets it back to 0.
                    int noMessageCounter = 0;

                    // The query resource is formatted with a carriage return in place of its
                    // placeholder. Replies starting with the id response resource are not
                    // forwarded.
                    String queryCMD = String.format(context.getString(R.string.rangefinder_id_query), '\r');
                    String rangeFinderId = context.getString(R.string.rangefinder_id_response);

                    // Any of the three conditions ends the loop: stopReading cleared the flag, the
                    // task was cancelled, or the socket lost its connection.
                    while(reading && !isCancelled() && rangefinderSocket.isConnected()) {
                        // uwaga: należy odczekać pelen cykl, zeby zdązyła madać wiadomosc, co jakis czas wysylamy query i czekamy dluzej
                        if (noMessageCounter >= 8) {
                            // wysyłamy co jakiś czas zapytanie, czy istnieje dalmierz
                            mmOutStream.write(queryCMD.getBytes());
                            Thread.sleep(1500);
                        }

                        // ready() only means a read will not block. It says nothing about whether
                        // the stream is still open.
                        boolean dalmierzWyslalWiadomoscPrzezCalyCyklOczekiwania = reader.ready();

                        if(dalmierzWyslalWiadomoscPrzezCalyCyklOczekiwania) {
                            String responseLine = null;
                            do {
                                responseLine = reader.readLine();
                                if (responseLine != null) {
                                    // Lines starting with the id reply only prove that the device
                                    // is there. They reset the silence count but are not
                                    // published.
                                    if (!responseLine.startsWith(rangeFinderId)) {
                                        // Przekazanie danych do wątku UI (onProgressUpdate)
                                        publishProgress(responseLine);
                                    }
                                    // Mamy teraz wiadomosc
                                    noMessageCounter = 0;
                                }
                            }while(responseLine != null && reader.ready() && reading && !isCancelled());

                            // Odstęp czasowy pomiędzy kolejnymi pomiarami
                            Thread.sleep(readFrequencyDefault);
                        } else {
                            // Podobno nie ma czytelnych danych. Nie oznacza to jednak, że strumień jest zamknięty.
                            // Dlatego kończymy odczyt po ok 5 sekundach braku transmisji.
                            if (++noMessageCounter == 9) {
                                // After this break the method returns normally, so while reading
                                // is still true doInBackground makes a new socket and reconnects.
                                publishProgress(SurveyToolState.DISCONNECTED.toString());
                                break;
                            } else {
                                // Zaczekajmy...
                                Thread.sleep(readFrequencyDefault);
                            }
                        }
                    }
                    // Reports a lost connection when the loop ended because isConnected() turned
                    // false. The component ignores a repeated DISCONNECTED.
                    if(!rangefinderSocket.isConnected()){
                        publishProgress(SurveyToolState.DISCONNECTED.toString());
                    }
                } finally {
                    // All three streams are closed in finally, whether the loop ended normally or
                    // with an exception.
                    if (reader != null) {
                        reader.close();
                    }
                    if (mmOutStream != null) {
                        mmOutStream.close();
                    }
                    mmInStream.close();
                }

            } catch (InterruptedException e) {
                // An interrupted sleep, as happens when the AsyncTask is cancelled with
                // interruption, is treated as a disconnect.
                Log.w(TAG, "readRangefinderDataFromSocket(...) - InterruptedException: " + e.getMessage());
                publishProgress(SurveyToolState.DISCONNECTED.toString());
                e.printStackTrace();
            } catch (IOException e) {
                // This includes the IOException raised when stopReading closes the socket during a
                // blocking readLine.
                Log.e(TAG, "readRangefinderDataFromSocket(...) - IOException: " + e.toString());
                publishProgress(SurveyToolState.DISCONNECTED.toString());
                e.printStackTrace();
            }
        }

        /**
         * createInsecureRfcommSocket(int) is looked up by reflection because BluetoothDevice does
         * not expose it publicly. It opens RFCOMM channel 1 directly instead of looking up a
         * service UUID, and any reflection failure is logged and returns null.
         */
        private BluetoothSocket createInsecureSocket(BluetoothDevice btRangefinderDevice) {
            BluetoothSocket ret = null;
            if(btRangefinderDevice != null) {
                // Published on every attempt, including retries. After a DISCONNECTED this brings
                // CONNECTING back, and with it the wait dialog.
                publishProgress(SurveyToolState.CONNECTING.toString());
                try {
                    Method m = btRangefinderDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
                    ret = (BluetoothSocket) m.invoke(btRangefinderDevice, 1);
                } catch (SecurityException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }

            return ret;
        }

        /**
         * Called from the UI thread through stopReading, possibly while the worker is blocked on
         * the socket. The log records how many milliseconds the close took.
         */
        private void closeBtSocket() {
            if (btSocket != null) {
                try {
                    long start = System.currentTimeMillis();
                    btSocket.close();
                    Log.w(TAG, "closing: " + String.valueOf(System.currentTimeMillis() - start));
                } catch (IOException e) {
                    Log.w(TAG, "BluetoothRangefinderReaderTask.onCancelled() - IOException: " + e.getMessage());
                }
                btSocket = null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground returns. It clears the reading flag, so
            // isReadingRangefinder turns false and a later start can create a new connection.
            this.stopReading();
        }

        @Override
        protected void onProgressUpdate(String... value) {
            // Lines that are empty after trimming are dropped.
            String sentence = value[0].trim();
            if(sentence.length() < 1) return;

            // A leading "$" marks an NMEA sentence. A new parser with the resource timeout is
            // created for each sentence, and only a non-null PLTIT result is forwarded.
            if(sentence.substring(0,1).equals("$")) {

                // Jest to zdanie NMEA
                NmeaParser parser = new NmeaParser(context.getResources().getInteger(pl.com.norveno.android.libs.gps.R.integer.nmea_timeout));
                parser.parseSentence(sentence);

                PLTIT pltitData = parser.getPltit();
                if(pltitData != null) {
                    RangefinderConnection.this.onRangefinderPoint.onRangefinderPoint(pltitData);
                }

            } else {

                // Nie jest zdaniem NMEA. Należy wysłać do słuchacza informację o stanie dalmierza
                SurveyToolState state;
                try {
                    // State names published by the worker map back to their constants. A device
                    // line that is neither NMEA nor a constant name is logged and dropped, while a
                    // line that exactly matches a name is treated as a state.
                    state = SurveyToolState.valueOf(sentence);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Unrecognized rangefinder message");
                    return;
                }
                // Every constant is forwarded unchanged to the state listener on the UI thread.
                switch (state) {
                    case BLUETOOTH_OFF:
                        RangefinderConnection.this.onRangefinderStateChange.onRangefinderStateChange(SurveyToolState.BLUETOOTH_OFF);
                        break;
                    case CONNECTED:
                        RangefinderConnection.this.onRangefinderStateChange.onRangefinderStateChange(SurveyToolState.CONNECTED);
                        break;
                    case DISCONNECTED:
                        RangefinderConnection.this.onRangefinderStateChange.onRangefinderStateChange(SurveyToolState.DISCONNECTED);
                        break;
                    case CONNECTING:
                        RangefinderConnection.this.onRangefinderStateChange.onRangefinderStateChange(SurveyToolState.CONNECTING);
                        break;
                    case CAN_NOT_CONNECT:
                        RangefinderConnection.this.onRangefinderStateChange.onRangefinderStateChange(SurveyToolState.CAN_NOT_CONNECT);
                        break;
                    case NOT_CONFIGURED:
                        RangefinderConnection.this.onRangefinderStateChange.onRangefinderStateChange(SurveyToolState.NOT_CONFIGURED);
                        break;
                }

            }
        }


    }

    /**
     * Implemented by RangefinderComponent and called from onProgressUpdate, so the new state
     * always arrives on the UI thread.
     */
    public static interface OnRangefinderStateChange {
        /**
         * Interfejs przekazujący informacje, jaki jest NOWY stan dalmierza.
         */
        public void onRangefinderStateChange(SurveyToolState state);
    }
}
