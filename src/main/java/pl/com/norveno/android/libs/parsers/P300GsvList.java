/*
 * Holds the GSV satellite entries received from one talker in the current cycle. It also keeps the
 * number of the last sentence added and the time of that addition, which isValid compares against
 * a timeout.
 */
package pl.com.norveno.android.libs.parsers;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.gps.nmea.GSV;

public class P300GsvList {
	private long listTime;
	private int numberOfLastSentence;

	public int getNumberOfLastSentence() {
		return numberOfLastSentence;
	}

	public long getListTime() {
		return listTime;
	}

	public final int numberOfSentences;

	private List<GSV> gsvList;

	public P300GsvList(int numOfSentences) {
		super();
		this.numberOfSentences = numOfSentences;
		numberOfLastSentence = 0;
		gsvList = new ArrayList<GSV>();

	}

	public void addGsv(GSV nextGsv, int numberOfGsvLastSentence, long currentTime) {
		gsvList.add(nextGsv);
		numberOfLastSentence = numberOfGsvLastSentence;
		listTime = currentTime;
	}

	public GSV[] getGsvArray() {
		return gsvList.toArray(new GSV[gsvList.size()]);
	}

	public List<GSV> getGsvList() {
		return gsvList;
	}

	public void resetSentenceCounter() {
		numberOfLastSentence = 0;
	}

	/**
	 * A list older than the timeout is emptied as a side effect; otherwise any existing list
	 * counts as valid, whatever its sentence count.
	 */
	public boolean isValid(long timeout) {
		if (gsvList == null) {
			return false;
		} else if ((System.currentTimeMillis() - listTime) > timeout) {
			gsvList.clear();
			return false;
		} else {
			return (gsvList != null);
		}
	}
}
