/*
 * Factory contract for StartLayerMeasurementCommand that takes untyped Object parameters.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import pl.com.norveno.android.libs.commons.commands.CommandFactory;

public interface StartLayerMeasurementCommandFacotry extends CommandFactory<StartLayerMeasurementCommand, Object> {

}
