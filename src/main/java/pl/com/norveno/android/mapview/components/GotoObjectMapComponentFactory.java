package pl.com.norveno.android.mapview.components;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Factory for creation of goto object map view component subclasses.
 * 
 */
public class GotoObjectMapComponentFactory {

	/**
	 * Default instance of this class.
	 */
	public static final GotoObjectMapComponentFactory DEFAULT_INSTANCE = new GotoObjectMapComponentFactory();
	
	private static GotoObjectMapComponentFactory instance = null;

	/**
	 * Returns only a registered instance, and null until registerInstance is called;
	 * DEFAULT_INSTANCE is not returned here.
	 */
	public static GotoObjectMapComponentFactory getInstance() {
		return GotoObjectMapComponentFactory.instance;
	}
	
	/**
	 * Registration is one-time: a second call throws, even with the same factory.
	 */
	public synchronized static void registerInstance(GotoObjectMapComponentFactory instance) {
		if (instance == null) {
			throw new IllegalArgumentException("Factory cannot be a null reference.");
		}
		if (GotoObjectMapComponentFactory.instance != null) {
			throw new IllegalStateException("Instance cannot be initialized twice.");
		}
		
		GotoObjectMapComponentFactory.instance = instance;
	}
	
	/**
	 * Protected so subclasses can override create and be registered.
	 */
	protected GotoObjectMapComponentFactory() {
	}
	
	/**
	 * Creates instance of {@link GotoObjectMapComponent} (or its subclass).
	 * @param mapComponent Parent map component.
	 * @return Instance of {@link GotoObjectMapComponent}.
	 */
	public GotoObjectMapComponent create(MapComponent mapComponent) {
		return new GotoObjectMapComponent(mapComponent);
	}
}
