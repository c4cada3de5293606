package pl.com.norveno.android.libs.mlas.dialogs.commands;

import pl.com.norveno.android.libs.commons.commands.CommandFactory;

/**
 * Creates ShowLoginCredentialsDialogCommand with parameter FragmentManager
 */

public interface ShowLoginCredentialsDialogCommandFactory extends CommandFactory<ShowLoginCredentialsDialogCommand, Object> {

}
