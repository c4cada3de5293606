/*
 * Command that shows NoActivityForIntentDialog for a given array of ExternalIntents, and removes
 * any earlier copy under the same tag in the same transaction. It implements Command directly and
 * keeps its own FragmentManager and intent array instead of taking them from a base class.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;

public class ShowNoActivityForIntentDialogCommand implements Command {
    private final FragmentManager fragmentManager;
    /**
     * Handed to each new dialog as given, when executeCommand runs.
     */
    private final NoActivityForIntentDialog.ExternalIntents[] intents;

    public ShowNoActivityForIntentDialogCommand(FragmentManager fragmentManager,
                                                NoActivityForIntentDialog.ExternalIntents[] intents) {
        this.fragmentManager = fragmentManager;
        this.intents = intents;
    }

    @Override
    public void executeCommand() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment previous = fragmentManager.findFragmentByTag(NoActivityForIntentDialog.TAG);
        if (previous != null)
            fragmentTransaction.remove(previous);
        NoActivityForIntentDialog noActivityForIntentDialogFragment = new NoActivityForIntentDialog();
        // The intents are set before the add, so the dialog holds them from the start.
        noActivityForIntentDialogFragment.setIntents(intents);
        fragmentTransaction.add(noActivityForIntentDialogFragment, NoActivityForIntentDialog.TAG);
        // Allows the commit after the activity has saved its state; the add is then missing from
        // the saved state.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
