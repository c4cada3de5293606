/*
 * Starts a layer measurement by broadcasting "mapView:startLayerMeasurement" without a backup
 * path. Before that it registers the MultimediaStorage singleton from the map component's app
 * context if none exists. FACTORY builds the command from a MapComponent.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.content.Intent;

import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.mapview.MapComponent;

public class StartExtLayerMeasurementCommand extends StartLayerMeasurementCommand {

    public static final StartLayerMeasurementCommandFacotry FACTORY = new Factory();

    public StartExtLayerMeasurementCommand(MapComponent mapComponent) {
        super(mapComponent);
    }

    @Override
    public void executeCommand() {
        // Registration happens only when no instance exists, so repeated runs reuse the first one.
        if (MultimediaStorage.getInstance() == null) {
            MultimediaStorage.registerInstance(mapComponent.getAppContext());
        }

        Intent intent = new Intent("mapView:startLayerMeasurement");
        // The broadcast goes through MapComponent.getInstance(); the mapComponent field is used
        // only for the app context above.
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
    }

    private static class Factory implements StartLayerMeasurementCommandFacotry {

        @Override
        public StartExtLayerMeasurementCommand createCommand(Object... parameters) {
            // parameters[0] must be a MapComponent.
            return new StartExtLayerMeasurementCommand((MapComponent) parameters[0]);
        }

    }
}
