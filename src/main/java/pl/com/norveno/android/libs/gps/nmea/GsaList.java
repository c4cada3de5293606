/*
 * Collects GSA records and the time of the last add. isValid prunes the list in place, dropping
 * entries older than 900 ms by the system clock or already consumed, and reports whether any
 * remain.
 */
package pl.com.norveno.android.libs.gps.nmea;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class GsaList {
    protected List<GSA> gsaList;
    protected long listTime;

    public GsaList() {
        gsaList = new ArrayList<>();
    }

    public void addGsa(GSA gsa, long time) {
        gsaList.add(gsa);
        listTime = time;
    }

    public GSA[] getGsa() {
        if (gsaList == null || gsaList.isEmpty()) {
            // An empty or null list returns null rather than an empty array.
            return null;
        }

        return gsaList.toArray(new GSA[]{});
    }

    public boolean isValid(long timeout) {
        if (gsaList == null) {
            return false;
        }

        ListIterator<GSA> iterator = gsaList.listIterator();
        while (iterator.hasNext()) {
            GSA gsa = iterator.next();
            if (System.currentTimeMillis() - gsa.dataTime < 900 && !gsa.isConsumed()) {
                continue;
            } else {
                iterator.remove();
            }
        }

        return !gsaList.isEmpty();
    }

}
