/*
 * Command that shows MLasLiteNotesSettingsDialogFragment under the tag "dialogFragment" on the
 * activity's fragment manager. FACTORY builds it from the first Context it is given.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import pl.com.norveno.android.apps.mlaslite8.dialog.MLasLiteNotesSettingsDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommandFactory;

public class StartMlasLiteNotesSettingsCommand extends StartNotesSettingsCommand {

    public static final String FILE_MIME_TYPE = "application/zip";

    public static final StartNotesSettingsCommandFactory FACTORY = new Factory();
    public StartMlasLiteNotesSettingsCommand(Context context) {
        super(context);
    }

    @Override
    public void executeCommand() {
        // The stored context must be an AppCompatActivity; another Context, such as the
        // application context, throws ClassCastException here.
        new MLasLiteNotesSettingsDialogFragment().show(((AppCompatActivity) context).getSupportFragmentManager(), "dialogFragment");
    }

    private static class Factory implements StartNotesSettingsCommandFactory {

        @Override
        public StartNotesSettingsCommand createCommand(Context... context) {
            // Only context[0] is used; an empty argument list throws
            // ArrayIndexOutOfBoundsException.
            return new StartMlasLiteNotesSettingsCommand(context[0]);
        }

    }
}
