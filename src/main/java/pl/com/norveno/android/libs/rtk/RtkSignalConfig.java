/*
 * Provides four fixed presets, chosen by index, each pairing a minimum elevation with a nine-slot
 * signal-to-noise mask.
 */
package pl.com.norveno.android.libs.rtk;

public class RtkSignalConfig {

    private static final int SNR_MASK_POSITIONS = 9;
    private final double elMin;
    private final double[] snrMask;

    /**
     * A positive snr fills all nine mask slots with that same value; zero or negative leaves the
     * mask null.
     */
    private RtkSignalConfig(double elmin, double snr) {
        this.elMin = elmin;
        if (snr > 0.0) {
            this.snrMask = new double[SNR_MASK_POSITIONS];
            for (int i = 0; i < SNR_MASK_POSITIONS; i++) {
                snrMask[i] = snr;
            }
        } else {
            this.snrMask = null;
        }

    }

    /**
     * Both values grow with the index; option 2, for example, gives elevation 12.0 and a mask of
     * nine 39.0 values.
     */
    private static RtkSignalConfig[] CONFIG_OPTIONS = {
            new RtkSignalConfig(5.0, 33.0),
            new RtkSignalConfig(8.0, 36.0),
            new RtkSignalConfig(12.0, 39.0),
            new RtkSignalConfig(15.0, 43.0)
    };

    public static RtkSignalConfig getRtkSignalConfigOption(int option) {
        // Indices 4 and above throw IllegalArgumentException.
        if (option >= CONFIG_OPTIONS.length) {
            throw new IllegalArgumentException("No RTK config option " + option);
        }
        return CONFIG_OPTIONS[option];
    }


    public double getElMin() {
        return elMin;
    }

    /**
     * Returns the preset's own array rather than a copy, so every caller shares it.
     */
    public double[] getSnrMask() {
        return snrMask;
    }
}
