/*
 * An immutable pair of a general GpsComponentStateType and an exact label; toString joins them as
 * "TYPE - label".
 */
package pl.com.norveno.android.libs.gps.service;

public class GpsComponentState {

    /**
     * General type of state.
     */
	public final GpsComponentStateType stateType;
    /**
     * Exact state within stateType, e.g. "NONE" for {@link GpsComponentState#STATE_NONE}.
     */
	public final String exactState;

	public GpsComponentState(GpsComponentStateType stateType, String exactState) {
		this.stateType = stateType;
		this.exactState = exactState;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof GpsComponentState) {
			GpsComponentState cmp = (GpsComponentState) obj;
			// Equal only when both the label and the type match, so STATE_NONE and STATE_SEARCHING
			// differ even though both are SEARCHING.
			return !(!cmp.exactState.equals(exactState) || !cmp.stateType
					.equals(stateType));
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return stateType.toString() + " - " + exactState;
	}

	/**
	 * SEARCHING with the label "NONE", unlike STATE_SEARCHING, whose label is the type's own name.
	 */
	public static final GpsComponentState STATE_NONE = new GpsComponentState(
			GpsComponentStateType.SEARCHING, "NONE");

	public static final GpsComponentState STATE_NOT_SEARCHING = new GpsComponentState(
			GpsComponentStateType.NOT_SEARCHING,
			GpsComponentStateType.NOT_SEARCHING.toString());

	public static final GpsComponentState STATE_SEARCHING = new GpsComponentState(
			GpsComponentStateType.SEARCHING,
			GpsComponentStateType.SEARCHING.toString());

}
