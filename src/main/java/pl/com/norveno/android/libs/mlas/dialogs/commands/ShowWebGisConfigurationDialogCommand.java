/*
 * Shows WebGisConnectionDialog by adding a new instance to the given FragmentManager under that
 * dialog's TAG, which findFragmentByTag can later use.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.dialogs.WebGisConnectionDialog;

public class ShowWebGisConfigurationDialogCommand implements Command {
    private final FragmentManager fragmentManager;

    public ShowWebGisConfigurationDialogCommand(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void executeCommand() {
        WebGisConnectionDialog dialog = new WebGisConnectionDialog();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(dialog, WebGisConnectionDialog.TAG);
        // commitAllowingStateLoss lets the add go through after the activity has saved its state,
        // where commit would throw, but such a transaction can be lost on restore. Each call adds
        // another dialog.
        transaction.commitAllowingStateLoss();
    }
}
