/*
 * Command that opens DataExtendedDialog for a project URI and the isUpdate flag kept by the base
 * class. FACTORY builds it from an activity, a URI string and a Boolean passed in a parameter
 * array.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.DataExtendedDialog;

public class ShowExtendedDataManagementDialogCommand extends ShowDataManagementDialogCommand {

    public static final ShowDataManagementDialogCommandFactory FACTORY = new Factory();

    public ShowExtendedDataManagementDialogCommand(AppCompatActivity appCompatActivity, String projectUri, boolean isUpdate) {
        super(appCompatActivity, projectUri, isUpdate);
    }

    @Override
    public void executeCommand() {
        DataExtendedDialog dataDialog = new DataExtendedDialog();
        // The project is passed by a setter call, not by fragment arguments, and is set before the
        // fragment is added.
        dataDialog.setProjectUri(projectUri, isUpdate);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The base DataDialog.TAG is reused, so a lookup by that tag finds this subclass too. No
        // earlier dialog under the tag is removed.
        fragmentTransaction.add(dataDialog, DataDialog.TAG);
        // commitAllowingStateLoss lets this run after the activity has saved its state; in that
        // case the add is missing from the saved state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private static class Factory implements ShowDataManagementDialogCommandFactory {

        @Override
        public ShowDataManagementDialogCommand createCommand(Object... parameters) {
            // parameters must hold an activity, a project URI string and a Boolean; a null Boolean
            // fails when unboxed.
            return new ShowExtendedDataManagementDialogCommand((AppCompatActivity) parameters[0], (String) parameters[1], (Boolean) parameters[2]);
        }

    }
}
