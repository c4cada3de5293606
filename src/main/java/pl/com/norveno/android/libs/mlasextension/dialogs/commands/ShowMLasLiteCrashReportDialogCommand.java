/*
 * Command that creates a CrashReportDialog and shows it under CrashReportDialog.TAG on the
 * FragmentManager kept by the base class. FACTORY makes instances from a parameter array. Any
 * dialog already shown under that tag is not removed first, so repeated calls can stack dialogs.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import androidx.fragment.app.FragmentManager;

import pl.com.norveno.android.libs.mlas.dialogs.CrashReportDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;

public class ShowMLasLiteCrashReportDialogCommand extends
        ShowCrashReportDialogCommand {

    public static final ShowCrashReportDialogCommandFactory FACTORY = new Factory();

    public ShowMLasLiteCrashReportDialogCommand(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public void executeCommand() {
        CrashReportDialog sendReportDialogDialog = new CrashReportDialog();
        // show commits its own transaction, so calling it after the manager has saved state throws
        // IllegalStateException.
        sendReportDialogDialog.show(fragmentManager, CrashReportDialog.TAG);
    }

    private static class Factory implements ShowCrashReportDialogCommandFactory {

        @Override
        public ShowMLasLiteCrashReportDialogCommand createCommand(
                Object... parameters) {
            // parameters[0] must be a FragmentManager.
            return new ShowMLasLiteCrashReportDialogCommand((FragmentManager)parameters[0]);
        }

    }
}
