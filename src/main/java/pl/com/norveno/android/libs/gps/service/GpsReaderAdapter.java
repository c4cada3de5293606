package pl.com.norveno.android.libs.gps.service;

import android.content.Context;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;

/**
 * Basic class that is very separated from Android that provides basic services
 * to gather output of the receiver
 */
public interface GpsReaderAdapter {

	/**
	 * Start receiver. Method should not be blocking. E.g. Set internal boolean
	 * state that component should work.
	 */
	public void startReading();

	/**
	 * Stop receiver. Method should not be blocking. E.g. Set internal boolean
	 * state that component should not be working.
	 */
	public void stopReading();

	/**
	 * Do not use it instead of {@link #isConfigured}. Checks only status of
	 * component.
	 */
	GpsReadingStatus isReading();

	/**
	 * Returns fix, or invalid data when not established or not valid<br>
	 */
	GpsPacketData getLastGpsPacketData();

	/**
	 * State of gps component. The most important state is <br>
	 * FIX_STATE and connectivity state: no data or not valid data <br>
	 * Only GpsPacketData can returns valid data!
	 */
	GpsComponentState getState();

	/**
	 * This method have to be called firstly when factory creates
	 * 
	 * @param context
	 */
	public void setAppContext(final Context context);

	/**
	 * isConfigured is important method, for example GpsReceivers should be
	 * configured before user can use them.<br>
	 * 
	 * <p>
	 * It doesnt mean user choose them, maybe they dont have any setting, so
	 * they're originally configured.<br>
	 * </p>
	 * 
	 * This method is very important for external or internal GPS because it
	 * provides to do not return any data until it's not configured even if
	 * there is a bt connection. <br>
	 * Some GPS components are configured only if user selected them. <br>
	 * 
	 * In case of receivers like internal GPS it checks if provided position is
	 * valid or even if receiver know how to talk. Boolean isConfigured() == true
	 * when isReading() != NOT_READING
	 */
	boolean isConfigured();

	/**
	 * Reading status reported by isReading(), separate from the fix state in GpsComponentState.
	 */
	enum GpsReadingStatus {
		READING, // normal state
		INTERRUPTED, // interrupted: e.g. reading from external gps has been
		// interrupted because of poor records returned by gps
		// component
		NOT_READING // in case of internal gps when mock is on, or when external
		// gps just doesn't know how to talk to its receiver
	}
}
