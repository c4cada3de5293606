/*
 * Command that opens DataExtendedDialog for a project URI with two import visibility flags set to
 * true in its arguments. It adds the dialog under the base DataDialog.TAG and allows state loss on
 * commit. FACTORY builds it from an activity, a URI string and a Boolean.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.DataExtendedDialog;

public class ShowMLasLiteDataManagementDialogCommand extends ShowDataManagementDialogCommand {

    /**
     * Built from a parameter array; a null Boolean in parameters[2] throws when it is unboxed to
     * boolean.
     */
    public static final ShowDataManagementDialogCommandFactory FACTORY = new Factory();
    public ShowMLasLiteDataManagementDialogCommand(AppCompatActivity appCompatActivity, String projectUri, boolean isUpdate) {
        super(appCompatActivity, projectUri, isUpdate);
    }

    @Override
    public void executeCommand() {
        DataExtendedDialog dataDialog = new DataExtendedDialog();

        // The key strings must match exactly the ones the dialog reads; a misspelled key leaves
        // that flag unset.
        Bundle arguments = new Bundle();
        arguments.putBoolean("dataImportVisibilityKey",true);
        arguments.putBoolean("dataSilpImportVisibilityKey",true);
        // Arguments have to be set before the fragment is added, because setArguments throws once
        // the fragment is added and its state is saved.
        dataDialog.setArguments(arguments);
        dataDialog.setProjectUri(projectUri, isUpdate);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(dataDialog, DataDialog.TAG);
        // Allows the add after the activity has saved its state; in that case the add is missing
        // from the saved state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private static class Factory implements ShowDataManagementDialogCommandFactory {

        @Override
        public ShowDataManagementDialogCommand createCommand(Object... parameters) {
            // parameters must hold an activity, a project URI string and a Boolean.
            return new ShowMLasLiteDataManagementDialogCommand((AppCompatActivity) parameters[0], (String) parameters[1], (Boolean) parameters[2]);
        }

    }
}
