/*
 * Command that shows ServerLoginCredentialsDialog on the given FragmentManager and replaces any
 * copy already there under the same tag. FACTORY builds it from a parameter array, for callers
 * that work only through the base command and factory types.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.ServerLoginCredentialsDialog;

public class ShowExtLoginCredentialsDialogCommand extends ShowLoginCredentialsDialogCommand {

    public static final ShowLoginCredentialsDialogCommandFactory FACTORY = new Factory();

    public ShowExtLoginCredentialsDialogCommand(
            FragmentManager fragmentManager) {

        super(fragmentManager);
    }

    @Override
    public void executeCommand() {
        // Removing the old dialog and adding the new one in one transaction leaves at most one
        // dialog under ServerLoginCredentialsDialog.TAG.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment previous = fragmentManager.findFragmentByTag(ServerLoginCredentialsDialog.TAG);
        if (previous != null)
            fragmentTransaction.remove(previous);
        ServerLoginCredentialsDialog serverLoginCredentialsDialog = new ServerLoginCredentialsDialog();
        fragmentTransaction.add(serverLoginCredentialsDialog,
                ServerLoginCredentialsDialog.TAG);
        // A plain commit throws IllegalStateException if the manager has already saved its state,
        // unlike the commitAllowingStateLoss used by other commands.
        fragmentTransaction.commit();
    }

    /**
     * parameters[0] must be a FragmentManager. A missing element or another type throws when the
     * command is created.
     */
    private static class Factory implements ShowLoginCredentialsDialogCommandFactory {

        @Override
        public ShowLoginCredentialsDialogCommand createCommand(Object... parameters) {
            return new ShowExtLoginCredentialsDialogCommand(
                    (FragmentManager)parameters[0]);
        }

    }
}
