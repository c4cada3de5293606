/*
 * Holds one GSA sentence: the mode, the fix type, the satellite PRNs used and the PDOP, HDOP and
 * VDOP values, plus an optional per-constellation PRN table. Two constructors delegate to the full
 * eleven-argument one with null for the missing parts. Constellation and sentence number are
 * mutable Integers that may be null. getSatsWithFix and isConsumed both scan fixedprns, and each
 * throws NullPointerException if it is null.
 */
package pl.com.norveno.android.libs.gps.nmea;

public class GSA {
    public static final int NUMBER_OF_SUBSTRINGS = 17;
    public static final int ALT_NUMBER_OF_SUBSTRINGS = 18;
    public final long dataTime;
    public final char mode;
    public final char fixType;
    public final int[] fixedprns;
    public final int[][] fixedPrnsByConstelation;
    public final double pdop;
    public final double hdop;
    public final double vdop;
    public final long updateTime;

    /**
     * Boxed and non-final, so these two may be null and may be set after construction, unlike the
     * other fields.
     */
    public Integer constellation;
    public Integer numberOfGsaSentence;

    public GSA(long dataTime, char mode, char fixType, int[] fixedPrns, double pdop, double hdop, double vdop, Integer constellation, long updateTime) {
        // The two nulls go to the int[][] and sentence-number parameters, so this resolves to the
        // constructor that takes the per-constellation table, leaving both null.
        this(dataTime, mode, fixType, fixedPrns, null, pdop, hdop, vdop, null, constellation, updateTime);
    }

    public GSA(long dataTime, char mode, char fixType, int[] fixedPrns, int[][] fixedPrnsByConstelation, double pdop, double hdop, double vdop, Integer constellation, long updateTime) {
        this(dataTime, mode, fixType, fixedPrns, fixedPrnsByConstelation, pdop, hdop, vdop, null, constellation, updateTime);
    }

    public GSA(long dataTime, char mode, char fixType, int[] fixedPrns, double pdop, double hdop, double vdop,
               Integer numberOfGsaSentence, Integer constellation, long updateTime) {
        this.dataTime = dataTime;
        this.mode = mode;
        this.fixType = fixType;
        this.fixedprns = fixedPrns;
        // This overload has no per-constellation parameter, so the table is always null here.
        this.fixedPrnsByConstelation = null;
        this.pdop = pdop;
        this.hdop = hdop;
        this.vdop = vdop;
        this.updateTime = updateTime;
        this.numberOfGsaSentence = numberOfGsaSentence;
        this.constellation = constellation;
    }

    public GSA(long dataTime, char mode, char fixType, int[] fixedPrns, int[][] fixedPrnsByConstelation, double pdop, double hdop, double vdop,
               Integer numberOfGsaSentence, Integer constellation, long updateTime) {
        this.dataTime = dataTime;
        this.mode = mode;
        this.fixType = fixType;
        this.fixedprns = fixedPrns;
        this.fixedPrnsByConstelation = fixedPrnsByConstelation;
        this.pdop = pdop;
        this.hdop = hdop;
        this.vdop = vdop;
        this.updateTime = updateTime;
        this.numberOfGsaSentence = numberOfGsaSentence;
        this.constellation = constellation;
    }


    public char getMode() {
        return mode;
    }

    public char getFixType() {
        return fixType;
    }

    public int[] getFixedprns() {
        return fixedprns;
    }

    /**
     * Counts every entry other than 0, so -1 entries are counted as well, for example {5, 0, -1}
     * gives 2.
     */
    public int getSatsWithFix(){
        int satsWithFix = 0;

        for(int i = 0; i < fixedprns.length; i++){
            if (fixedprns[i] != 0){
              satsWithFix ++;
            }
        }
        return satsWithFix;
    }

    public double getPdop() {
        return pdop;
    }

    public double getHdop() {
        return hdop;
    }

    public double getVdop() {
        return vdop;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public Integer getNumberOfGsaSentence() {
        return numberOfGsaSentence;
    }

    public Integer getConstellation() {
        return constellation;
    }

    public int[][] getFixedPrnsByConstelation() {
        return fixedPrnsByConstelation;
    }

    /**
     * True only when every PRN equals -1, so {-1, -1} gives true and {-1, 7} gives false; an empty
     * array also gives true. The Integer is unboxed before the comparison, so values are compared
     * numerically.
     */
    public boolean isConsumed() {
        boolean isConsumed = true;
        for (int i: fixedprns) {
            if (Integer.valueOf(i) != -1) {
                isConsumed = false;
                break;
            }
        }

        return isConsumed;
    }
}
