/*
 * Collects the GSA sentences of one cycle, one per constellation, and merges them into a single
 * combined GSA. addGsa records the highest sentence number seen. isValid reports a complete set
 * only when four sentences numbered up to four are held, and getGsa flattens their PRNs into one
 * entry.
 */
package pl.com.norveno.android.libs.parsers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GsaList;
import pl.com.norveno.android.libs.gps.nmea.TalkerIdentificator;

public class P300GsaList extends GsaList {
	final private int expectedNumberOfSentences = 4;
	
	int lastGsaNumber = 0;

	public P300GsaList() {
		super();
	}

	@Override
	public void addGsa(GSA gsa, long currentTime) {
		super.addGsa(gsa, currentTime);

		if (gsa.numberOfGsaSentence != null && lastGsaNumber < gsa.numberOfGsaSentence) {
			lastGsaNumber = gsa.numberOfGsaSentence;
		}
	}
	
	@Override
	public GSA[] getGsa() {
		if ((gsaList != null) && (gsaList.size() != 0)) {
			List<Integer> allPRNs = new ArrayList<Integer>();
			int[][] fixedPRNs = new int[4][];
			for (GSA gsaEntry : gsaList) {
				// Constellations 1 to 4 map to slots 0 to 3, and a later sentence with the same
				// constellation replaces that slot, while allPRNs keeps every entry's PRNs in list
				// order.
				fixedPRNs[gsaEntry.getConstellation() - 1] = new int[gsaEntry.fixedprns.length];
				int i = 0;
				for (int prn : gsaEntry.fixedprns) {
					allPRNs.add(prn);
					fixedPRNs[gsaEntry.getConstellation() - 1][i] = prn;
					i++;
				}
			}
			int[] allFixed = new int[allPRNs.size()];
			int i = 0;
			for (int prn : allPRNs) {
				allFixed[i] = prn;
				i++;
			}

			GSA gsaEntry = gsaList.get(0); //TODO if list not ordered...
			GSA outputGsa = new GSA(gsaEntry.dataTime, gsaEntry.mode, gsaEntry.fixType,
					allFixed, fixedPRNs, gsaEntry.pdop, gsaEntry.hdop, 
					gsaEntry.vdop, TalkerIdentificator.GN.constellation, 
					gsaEntry.updateTime);

			return new GSA[] { outputGsa };
		} else {
			return null;
		}
	}

	@Override
	public boolean isValid(long timeout) {
		if (gsaList == null) {
			return false;
		} else if ((System.currentTimeMillis() - listTime) > timeout) {
			gsaList.clear();
			lastGsaNumber = 0;
			return false;
		} else {
			// For example, orders 1 to 4 stored once each give size 4 and counter 4, so the result
			// is true, while three sentences give false.
			return (gsaList.size() == lastGsaNumber && lastGsaNumber == expectedNumberOfSentences);
		}
	}
}
