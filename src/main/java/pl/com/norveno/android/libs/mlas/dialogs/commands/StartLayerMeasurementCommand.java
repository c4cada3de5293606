/*
 * Wraps a MapComponent as a Command and exposes a shared FACTORY, typed by
 * StartLayerMeasurementCommandFacotry, that builds one from untyped parameters.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.mapview.MapComponent;

public class StartLayerMeasurementCommand implements Command {
	
	public final static StartLayerMeasurementCommandFacotry FACTORY = new Factory();
	
	protected final MapComponent mapComponent;
	
	public StartLayerMeasurementCommand(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
	}

	@Override
	public void executeCommand() {

	}
	
	private static class Factory implements StartLayerMeasurementCommandFacotry {
		@Override
		public StartLayerMeasurementCommand createCommand(Object... parameters) {
			// Expects a MapComponent as the first parameter; a wrong type throws
			// ClassCastException and an empty array throws ArrayIndexOutOfBoundsException.
			return new StartLayerMeasurementCommand((MapComponent) parameters[0]);
		}
	}
}
