/*
 * A process-wide singleton that holds the GPS reader components in the order they were registered.
 * initInstance stores the application context, creates a fresh factory and initialises
 * GpsProperties. Each registered reader receives that context before it is appended to the list.
 * The list is created on the first registration, so until then it is null.
 */
package pl.com.norveno.android.libs.gps.service;

import android.content.Context;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;

/**
 * Factory of all gps components.
 */
public class GpsComponentFactory {

	static final boolean DEBUG = false;

	private static Context context;
	private static GpsComponentFactory instance;

	private ArrayList<GpsReader> components; // registered components

	private boolean availabilityOfGpsInfoPanel = false;

	public static synchronized GpsComponentFactory getInstance() {
		return instance;
	}

	public ArrayList<GpsReader> getRegisteredGpsComponents() {
		return components;
	}

	/**
	 * The first registered reader is treated as the default.
	 */
	public GpsReader getDefaultGpsComponent() {
		return components.get(0);
	}

	/**
	 * Returns the first reader whose name resource id matches; when none match, it throws
	 * IllegalArgumentException.
	 */
	public GpsReader getGpsComponentByResId(int resId) {
		for (GpsReader gpsReader : components) {
			if (gpsReader.getNameResId() == resId) {
				return gpsReader;
			}
		}
        throw new IllegalArgumentException("GpsComponentFactory - no such resId");
	}

	/**
	 * Has to be called before getInstance(), otherwise getInstance() returns null.<br>
	 * 
	 * GpsComponentFactory.initInstance(this);<br>
	 * GpsComponentFactory.getInstance().doSomeThingWithContext();
	 * 
	 * @param context
	 */
	public static synchronized void initInstance(Context context) {
		GpsComponentFactory.context = context;
		// Each call replaces the instance, so readers registered with the previous factory are no
		// longer reachable through getInstance.
		instance = new GpsComponentFactory();
		initPreferences(context);
	}

	public synchronized void registerGpsComponent(GpsReader gpsReader) {
		if (components == null) {
			components = new ArrayList<GpsReader>();
		}
		// Readers get the context stored by initInstance, which therefore has to run first.
		gpsReader.setAppContext(context);
		components.add(gpsReader);
	}

	public synchronized void setAvailabilityOfGpsInfoPanel(
			boolean availabilityOfGpsInfoPanel) {
		this.availabilityOfGpsInfoPanel = availabilityOfGpsInfoPanel;
	}

	public boolean isGpsInfoPanelAvailable() {
		return availabilityOfGpsInfoPanel;
	}

	private static void initPreferences(Context context) {
		GpsProperties.initInstance(context);
	}
}
