package pl.com.norveno.android.libs.mlas.dialogs.commands;

import pl.com.norveno.android.libs.commons.commands.CommandFactory;

/**
 * Creates ShowDataManagementDialogCommand with parameters activity, project URI string and reload flag
 */
public interface ShowDataManagementDialogCommandFactory extends CommandFactory<ShowDataManagementDialogCommand, Object> {

}
