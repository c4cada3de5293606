package pl.com.norveno.android.libs.gps.nmea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Collects GSV sentences per constellation until each group holds the full sequence that one
 * satellite report is split over.
 */
public class GsvList {

    private HashMap<Integer, List<GSV>> gsvMap;
    /**
     * The timeout is fixed at 2000 ms, and the constructor parameter does not change it.
     */
    private final long nmeaTimeout = 2_000; //TODO parametrize?

    public GsvList(long nmeaTimeout) {
        this.gsvMap = new HashMap<>();
    }

    public void addGsv(GSV gsvNmeaSentence) {
        if (!gsvMap.containsKey(gsvNmeaSentence.constellation)) {
            List<GSV> gsvList = new ArrayList<>();
            gsvList.add(gsvNmeaSentence);
            gsvMap.put(gsvNmeaSentence.constellation, gsvList);
        } else {
            List<GSV> gsvList = gsvMap.get(gsvNmeaSentence.constellation);

            //checkings - should all the GSV are present in the list?
            //contents of list is verified, new - cleaned list is to be generated?
            if (shouldClearTheList(gsvNmeaSentence, gsvList)) {
                gsvList = new ArrayList<>();
            }
            gsvList.add(gsvNmeaSentence);

            gsvMap.put(gsvNmeaSentence.constellation, gsvList);
        }
    }

    private boolean shouldClearTheList(GSV gsvSentence, List<GSV> gsvList) {
        int totalSentences = gsvSentence.totalSentences;
        int nrOfSentence = gsvSentence.numberOfSentence;
        //expected totalSentences should be same for all sentences on a list
        if (gsvList.get(0).totalSentences != totalSentences) {
            return true;
        }

        //list consists more sentences then expected -> previous somehow corrupted
        if (gsvList.size() >= totalSentences) {
            return true;
        }

        GSV oldestGsv = pickTheOldest(gsvList);
        // If any stored sentence is 2000 ms old or older, the whole group is treated as stale.
        if (System.currentTimeMillis() - oldestGsv.dataTime >= nmeaTimeout) {
            return true;
        }

        //some of the received GSVs are of the same number
        for (GSV g : gsvList) {
            if (nrOfSentence == g.numberOfSentence) {
                return true;
            }
        }
        return false;
    }

    private GSV pickTheOldest(List<GSV> list){
        GSV oldest = null;
        for (GSV gsv: list){
            // The >= comparison means that when timestamps tie, the entry latest in the list is
            // chosen.
            if(oldest == null || oldest.dataTime >= gsv.dataTime){
                oldest = gsv;
            }
        }
        return oldest;
    }

    /**
     * Returns sentences only from groups whose size equals the totalSentences of their first
     * entry. For example, a group that has 2 of 3 sentences is left out entirely.
     */
    public GSV[] getGsvArray() {
        List<GSV> gsvArray = new ArrayList<>();

        //first find indexes of the constellations without full number of GSV Nmea sentences
        List<Integer> corruptedConstelations = new ArrayList<>();
        for (Integer constellation: gsvMap.keySet()) {
            int currentSize = 0;
            int expectedSize = -1;
            for (GSV gsv : gsvMap.get(constellation)) {
                if (expectedSize == -1) {
                    expectedSize = gsv.totalSentences;
                }
                currentSize ++;
            }
            if (currentSize != expectedSize) {
                corruptedConstelations.add(constellation);
            }
        }

        //collect sentences of the complete constellation groups only
        for (Integer constellation: gsvMap.keySet()) {
            if (corruptedConstelations.contains(constellation)) {
                continue;
            }
            gsvArray.addAll(gsvMap.get(constellation));
        }

        return gsvArray.toArray(new GSV[]{});
    }

    public boolean isValid() {
        clearExpired();

        if (gsvMap == null || gsvMap.isEmpty()) {
            return false;
        }

        return !gsvMap.isEmpty();
    }

    /**
     * A single expired sentence drops its whole constellation group, because a partial group is
     * useless to getGsvArray.
     */
    private void clearExpired() {
        if (gsvMap == null || gsvMap.isEmpty()) {
            return;
        }

        List<Integer> constellationsToClear = new ArrayList<>();
        for (Integer constellation : gsvMap.keySet()) {
            for (GSV gsv : gsvMap.get(constellation)) {
                if (System.currentTimeMillis() - gsv.dataTime >= nmeaTimeout) {
                    // The break stops the scan after the first expired sentence, so each
                    // constellation key is added at most once.
                    constellationsToClear.add(constellation);
                    break;
                }
            }
        }

        // Keys are removed in a second pass because changing the map while iterating its keySet
        // would throw.
        for (Integer constellation : constellationsToClear) {
            gsvMap.remove(constellation);
        }
    }
}
