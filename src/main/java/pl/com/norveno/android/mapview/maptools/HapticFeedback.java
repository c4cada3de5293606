/*
 * Turns GPS alert events into a vibration, a short sine beep, or both. Each event has a preset
 * holding a vibration pattern, a tone length in seconds and a frequency in Hz. The constructor
 * renders each preset's tone once into 16-bit mono PCM at 8000 Hz. notify picks the preset for the
 * alert's event, and the alert's notice-type bitmask decides whether to vibrate, beep or do both.
 * Each beep plays on its own thread through a static AudioTrack, which is released once playback
 * ends.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Vibrator;
import android.util.Log;

import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;

public class HapticFeedback {
    private static final int SAMPLE_RATE = 8000; // Hz

    /***
     * We need duration and vibration pattern for every case
     */
    private NotificationDefinition measurePointDef = new NotificationDefinition(new long[] { 0, 150 }, 0.5f, 659.255f); // E5
    /**
     * Constructor arguments are the vibration pattern in ms, the tone length in seconds and the
     * tone frequency in Hz; for example, 0.1 s gives 800 samples.
     */
    private NotificationDefinition averagedPointDef = new NotificationDefinition(new long[] { 0, 50 }, 0.1f, 329.628f); // E4
    private NotificationDefinition basePointDef = new NotificationDefinition(new long[] { 0, 100 }, 0.35f, 493.883f); // B4
    /**
     * The {0, 0} pattern asks the vibrator for zero milliseconds of vibration.
     */
    private NotificationDefinition tempPointDef = new NotificationDefinition(new long[] { 0, 0 }, 0.05f, 1318.510f); // E6
    private NotificationDefinition gpsAlertDef = new NotificationDefinition(new long[] { 0, 300 }, 0.50f, 2093.005f); // C7
    private NotificationDefinition gotoAlertDef = new NotificationDefinition(new long[] { 0, 100 }, 0.25f, 1174.659f); // D6

    private final Context context;


    /**
     * A preset plus the tone buffer that generateTones fills once; playSound later reads that
     * buffer from a worker thread.
     */
    private class NotificationDefinition {
        public final long[] vibrationPattern;
        public final float duration;
        public final float freqOfTone;
        private byte[] toneBytes;

        public byte[] getToneBytes() {
            return toneBytes;
        }

        public void setToneBytes(byte[] toneBytes) {
            this.toneBytes = toneBytes;
        }

        public NotificationDefinition(long[] vibrationPattern, float duration, float freqOfTone) {
            super();
            this.vibrationPattern = vibrationPattern;
            this.duration = duration;
            this.freqOfTone = freqOfTone;

        }

    }

    public enum NotificationEvents {
        NEW_MEASURE_POINT,
        NEW_AVERAGED_POINT,
        NEW_BASE_POINT,
        NEW_TEMP_POINT,
        GPS_ALERT_SOUND,
        GOTO_ALERT;
    }

    public HapticFeedback(final Context context) {
        this.context = context;

        // Tones are rendered up front, so playback only copies bytes that are already prepared.
        generateTones();
    }

    private void generateTones() {
        measurePointDef.setToneBytes(genSnd(measurePointDef));
        averagedPointDef.setToneBytes(genSnd(averagedPointDef));
        basePointDef.setToneBytes(genSnd(basePointDef));
        tempPointDef.setToneBytes(genSnd(tempPointDef));
        gpsAlertDef.setToneBytes(genSnd(gpsAlertDef));
        gotoAlertDef.setToneBytes(genSnd(gotoAlertDef));
    }


    /***
     * Plays the notification defined for the alert's event
     *
     * @param gpsPacketAlert
     *            - alert to notify about
     */
    public void notify(GpsPacketValidator.GpsPacketAlert gpsPacketAlert) {

        NotificationEvents eventType = gpsPacketAlert.getEvent();
        // Each enum constant maps to exactly one preset, and the alert's notice type is passed on
        // unchanged.
        switch (eventType) {
            case NEW_MEASURE_POINT:
                playNotification(gpsPacketAlert.getNoticeType(), measurePointDef);
                break;
            case NEW_AVERAGED_POINT:
                playNotification(gpsPacketAlert.getNoticeType(), averagedPointDef);
                break;
            case NEW_BASE_POINT:
                playNotification(gpsPacketAlert.getNoticeType(), basePointDef);
                break;
            case NEW_TEMP_POINT:
                playNotification(gpsPacketAlert.getNoticeType(), tempPointDef);
                break;
            case GPS_ALERT_SOUND:
                playNotification(gpsPacketAlert.getNoticeType(), gpsAlertDef);
                break;
            case GOTO_ALERT:
                playNotification(gpsPacketAlert.getNoticeType(), gotoAlertDef);
                break;
            default:
                break;
        }
    }

    private void playNotification(int noticeType, NotificationDefinition notificationDefinition) {
        // bit 1 - vibration, bit 2 - sound
        if (isSet(noticeType, GpsPacketValidator.GpsPacketAlert.NOTICE_VIBRATE)) {
            vibrate(notificationDefinition);
        }
        // The two checks are independent, so a notice type carrying both flags vibrates and beeps.
        if (isSet(noticeType, GpsPacketValidator.GpsPacketAlert.NOTICE_BEEP)) {
            playSound(notificationDefinition);
        }

    }

    /***
     * Check if all bits of the mask are set
     *
     * @param data
     * @param bitMask
     * @return true if bits set
     */
    private boolean isSet(int data, int bitMask) {
        return ((data & bitMask) == bitMask);
    }

    private void vibrate(NotificationDefinition notificationDefinition) {
        // A null pattern skips only the vibration; a requested beep still plays.
        if (notificationDefinition.vibrationPattern == null) {
            return;
        }
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // In the Android Vibrator API the pattern alternates off and on durations in ms, starting
        // with a delay; -1 plays it once without repeating.
        v.vibrate(notificationDefinition.vibrationPattern, -1);
    }


    private byte[] genSnd(NotificationDefinition notificationDefinition) {

        // Two bytes per 16-bit sample: 0.5 s at 8000 Hz is 4000 samples, which is 8000 bytes.
        byte generatedSnd[] = new byte[2 * (int)Math.ceil(SAMPLE_RATE * notificationDefinition.duration)];
        double freqOfTone = notificationDefinition.freqOfTone; // hz
        // computed in float precision, the same as the buffer size above
        double dnumSamples = notificationDefinition.duration * SAMPLE_RATE;
        dnumSamples = Math.ceil(dnumSamples);
        int numSamples = (int) dnumSamples;
        double sample[] = new double[numSamples];

        for (int i = 0; i < numSamples; ++i) { // Fill the sample array
            // The phase advances by freqOfTone/SAMPLE_RATE cycles per sample, with peak values of
            // ±1.
            sample[i] = Math.sin(freqOfTone * 2 * Math.PI * i / (SAMPLE_RATE));
        }

        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        // linear fade in
        int idx = 0;
        int i = 0;

        // 5% of the samples fade in and 5% fade out. Examples: 4000 samples give ramp 200, and the
        // 0.05 s preset gives 400 samples and ramp 20. Under 20 samples ramp is 0, both fades are
        // skipped and the whole tone plays at full scale.
        int ramp = numSamples / 20; // Amplitude ramp as a percent of sample
                                    // count

        for (i = 0; i < ramp; ++i) { // Fade in
            // Gain rises linearly as i/ramp, from 0 to just under full scale.
            double dVal = sample[i];
            // Ramp amplitude
            short val = (short) ((dVal * 32767 * i / ramp));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            // Masking with 0xff00 before the unsigned shift keeps the sign bits of negative
            // samples out of the high byte.
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }


        // i continues from ramp, so this loop writes the samples from ramp up to numSamples-ramp-1
        // at a scale of 32767.
        for (i = i; i < numSamples - ramp; ++i) { // Max amplitude
            double dVal = sample[i];
            // Scale to maximum amplitude
            short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }


        // Gain falls as (numSamples - i)/ramp, from 1 at the first fade-out sample to 1/ramp at
        // the last. idx ends at exactly 2*numSamples, which fills the buffer.
        for (i = i; i < numSamples; ++i) { // Fade out
            double dVal = sample[i];
            // Ramp amplitude
            short val = (short) ((dVal * 32767 * (numSamples - i) / ramp));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        return generatedSnd;
    }

    /**
     * Each call starts a new thread with its own AudioTrack, so overlapping alerts can play at the
     * same time.
     */
    private void playSound(final NotificationDefinition notificationDefinition) {

        // Use a new thread as this can take a while
        final Thread thread = new Thread(new RunnableWithParam<NotificationDefinition>(notificationDefinition) {
            @Override
            public void run() {

                NotificationDefinition notificationDefinition = this.getParam();
                AudioTrack audioTrack = null; // Get audio track
                try {
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, //
                            AudioFormat.CHANNEL_OUT_MONO, // format
                            AudioFormat.ENCODING_PCM_16BIT, // bit depth
                            measurePointDef.getToneBytes().length, AudioTrack.MODE_STATIC);
                    // Early returns still go through finally, so the track is released.
                    if (notificationDefinition == null || notificationDefinition.getToneBytes() == null) {
                        return;
                    }
                    audioTrack.write(notificationDefinition.getToneBytes(), 0,
                            notificationDefinition.getToneBytes().length);
                    // The state is checked after the static buffer has been written; in
                    // MODE_STATIC the data has to be written before play.
                    if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                        Log.e("HapticFeedback", "AudioTrack not initialized properly. Skipping sound playback.");
                        return;
                    }
                    audioTrack.play(); // Play the track

                    int numberOfSamples = (int) (Math.ceil(notificationDefinition.duration * SAMPLE_RATE));
                    // Spins until the playback head, counted in frames (one per sample in mono),
                    // reaches the tone length; finally then releases the track.
                    while (audioTrack.getPlaybackHeadPosition() < numberOfSamples) {
                    }
                } finally {
                    if (audioTrack != null) {
                        audioTrack.release(); // Track play done. Release
                                                // track.
                    }
                }
            }
        });
        thread.start();
    }
}
