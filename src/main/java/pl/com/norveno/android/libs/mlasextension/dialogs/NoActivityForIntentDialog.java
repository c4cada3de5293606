/*
 * Shows a warning that lists external actions which no installed app could handle. The caller
 * passes the actions through setIntents before showing the dialog. onSaveInstanceState stores the
 * array, and onCreateDialog reads it back when the fragment is recreated without it. Each action's
 * label comes from resources, falling back to the enum name.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.mlasextension.R;

public class NoActivityForIntentDialog extends AppCompatDialogFragment{
    public static final String TAG = NoActivityForIntentDialog.class.getSimpleName();
    /**
     * Kinds of external action the dialog can list. Each constant is passed to ResourcesHelper for
     * its label, and its name() is used when no label is found.
     */
    public enum ExternalIntents{
        TAKE_PHOTO,
        PICK_PHOTO,
        RECORD_MOVIE,
        PICK_MOVIE,
        RECORD_VOICE,
        PICK_VOICE,
        OPEN_PHOTO,
        PLAY_MOVIE,
        PLAY_AUDIO
    }

    private static final String STATE_INTENTS = "intents";

    private ExternalIntents[] intents;

    public void setIntents(ExternalIntents[] intents) {
        this.intents = intents;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // An array set through setIntents takes precedence over the saved one. intents must be
        // non-null by this point, because buildCommunicate iterates over it directly.
        if (this.intents == null && savedInstanceState != null) {
            this.intents = (ExternalIntents[]) savedInstanceState.getSerializable(STATE_INTENTS);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_warning)
                .setIcon(R.drawable.ic_action_about)
                .setMessage(buildCommunicate())
                .setPositiveButton(R.string.ok, null)
            .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_INTENTS, this.intents);
    }

    /**
     * Builds the message as a title line followed by one label per line, each ending in a newline;
     * e.g. two actions give three lines.
     */
    private String buildCommunicate() {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.externalintents_title));
        builder.append("\n");
        for (ExternalIntents intent : this.intents) {
            builder.append(getEnumNameFromResources(intent));
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Method to retrieve enum string from resources, mostly a workload for translation.
     *
     * @param returnedFormat enum to get the string for
     * @return String representation of the enum name selected by application language, if string is not localized, method will return enum.name()
     */
    private String getEnumNameFromResources(final Enum<?> returnedFormat) {
        String label = ResourcesHelper.getStringForEnum(getActivity(), returnedFormat);
        return label != null ? label : returnedFormat.name();
    }
}
