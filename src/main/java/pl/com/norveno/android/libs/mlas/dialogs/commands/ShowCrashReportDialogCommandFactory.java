package pl.com.norveno.android.libs.mlas.dialogs.commands;

import pl.com.norveno.android.libs.commons.commands.CommandFactory;

/**
 * Creates ShowCrashReportDialogCommand with parameter FragmentManager
 */
public interface ShowCrashReportDialogCommandFactory extends CommandFactory<ShowCrashReportDialogCommand, Object> {

}
