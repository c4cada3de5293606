/*
 * Toolbar item that starts layer measurement. It asks the shared command factory container for the
 * StartLayerMeasurementCommandFacotry, builds a command for the given map component and runs it at
 * once.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class LayerMeasurementToolbarItem extends ToolbarItem implements MapToolStarter {

    public LayerMeasurementToolbarItem() {
        super(R.drawable.layer_measurement, R.string.gps_measurment_tool_title);
    }

    @Override
    public void startMapTool(MapComponent mapComponent) {
        // The factory is looked up again on every start rather than kept in a field, so its
        // registration in the container must exist by the time the tool starts.
        StartLayerMeasurementCommandFacotry factory = CommandFactoryContainer.getInstance().getFactory(StartLayerMeasurementCommandFacotry.class);
        StartLayerMeasurementCommand command = factory.createCommand(mapComponent);
        command.executeCommand();
    }
}
