/*
 * Toolbar entry that starts layer measurement. The constructor passes the icon and title resources
 * up to ToolbarItem. startMapTool gets the StartLayerMeasurementCommandFacotry from the shared
 * CommandFactoryContainer, builds a command for the given map component and runs it at once.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import pl.com.norveno.android.apps.mlaslite8.R;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProMeasurementToolbarItem extends ToolbarItem implements MapToolStarter {

	protected MLasProMeasurementToolbarItem() {
		super(R.drawable.layer_measurement, pl.com.norveno.android.libs.mlasextension.R.string.layerMeasurementTool_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		// A new command is built on every start and is not kept after executeCommand returns.
		StartLayerMeasurementCommand command = CommandFactoryContainer.getInstance().getFactory(StartLayerMeasurementCommandFacotry.class).createCommand(mapComponent);
		command.executeCommand();
	}

}
