/*
 * Pairs a LastSyncDate with a collection of UUID strings in a plain mutable bean whose toString
 * prints both.
 */
package pl.com.jalrovia.sync.models;

import java.util.Collection;

@SuppressWarnings("unused")
public class RecommendationUUIDSAndLastSyncDate {
	/**
	 * Both fields are package-private, so classes in this package can read and write them without
	 * the accessors.
	 */
	LastSyncDate lastSyncDate;
	Collection<String> waitingUUIDS;

	public LastSyncDate getLastSyncDate() {
		return lastSyncDate;
	}

	public void setLastSyncDate(LastSyncDate lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}

	public Collection<String> getWaitingUUIDS() {
		return waitingUUIDS;
	}

	public void setWaitingUUIDS(Collection<String> waitingUUIDS) {
		this.waitingUUIDS = waitingUUIDS;
	}

	@Override
	public String toString() {
		return "RecommendationUUIDSAndLastSyncDate{" +
				"lastSyncDate=" + lastSyncDate +
				", waitingUUIDS=" + waitingUUIDS +
				'}';
	}
}
