/*
 * Reference-counted lifecycle: each startComponent call raises a counter and only the step from
 * zero runs startComponentInstance; stopComponent lowers it and only the step to zero runs
 * stopComponentInstance. By default those hooks start and stop the children added with
 * addStartableComponent, in list order.
 */
package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

import java.util.ArrayList;

public abstract class StartableComponentBase implements StartableComponent {

	/**
	 * Start calls not yet matched by a stop; 0 means stopped.
	 */
	private int startedNumber = 0;
	private final ArrayList<StartableComponent> startableComponents = new ArrayList<StartableComponent>();
	
	protected StartableComponentBase() {}
	
	@Override
	public final synchronized boolean isStartedComponent() {
		return this.startedNumber > 0;
	}
	
	@Override
	public final synchronized int startComponent(Context context) {
		boolean startInstanceOfComponent = startedNumber == 0;
		startedNumber++;
		if (startInstanceOfComponent) {
			startComponentInstance(context);
		}
		return startedNumber;
	}
	
	@Override
	public final synchronized int stopComponent() {
		// An unmatched stop returns -1 and leaves the count at zero.
		if (startedNumber == 0) return -1;
		
		boolean stopInstanceOfComponent = startedNumber == 1;
		// The hook runs before the decrement, so isStartedComponent is still true inside it.
		// Example: two starts give 2; the first stop returns 1 without stopping, the second stops
		// and returns 0.
		if (stopInstanceOfComponent) {
			stopComponentInstance();
		}
		startedNumber--;
		return startedNumber;
	}
	
	protected final synchronized boolean addStartableComponent(StartableComponent component) {
		if (component == null) throw new IllegalArgumentException("Component cannot be a null reference.");
		return this.startableComponents.add(component);
	}
	
	protected final synchronized boolean removeStartableComponent(StartableComponent component) {
		if (component == null) throw new IllegalArgumentException("Component cannot be a null reference.");
		return this.startableComponents.remove(component);
	}
	
	protected void startComponentInstance(Context context) {
		startAllStartableComponents(context);
	}
	
	protected void stopComponentInstance() {
		stopAllStartableComponents();
	}

	private void startAllStartableComponents(Context context) {
		for (StartableComponent startableComponent : this.startableComponents) {
			startableComponent.startComponent(context);
		}
	}
	
	private void stopAllStartableComponents() {
		for (StartableComponent startableComponent : this.startableComponents) {
			// Children already stopped are skipped.
			if (startableComponent.isStartedComponent())
				startableComponent.stopComponent();
		}
	}
}
