/*
 * Shows a multi-choice list of template types read from NotesDatabase, with items pre-checked from
 * the "template_filter" index list in the fragment arguments. On Save, the edited index list goes
 * to the hosting Templates activity through setFilter; Cancel drops it. Indices are positions in
 * the list returned by getTemplatesTypes.
 */
package pl.com.jalrovia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;

public class FilterDialog extends AppCompatDialogFragment {
    /**
     * Positions into the type list, kept in click order rather than sorted; it is a copy, so edits
     * do not change the argument list.
     */
    ArrayList<Integer> mSelectedItems;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NotesDatabase notesDB = new NotesDatabase(getActivity());
        // The database is opened only to read the types and is closed before the dialog is built.
        notesDB.open();
        ArrayList<String> mItemList = new ArrayList<>(notesDB.getTemplatesTypes());
        notesDB.close();
        Bundle mBundle = this.getArguments();
        // The arguments must contain "template_filter"; the ArrayList copy constructor throws on a
        // null list.
        mSelectedItems = new ArrayList<>(mBundle.getIntegerArrayList("template_filter"));

        boolean checkedItems[] = new boolean[mItemList.size()];
        // Each stored index must be below the number of types, or the array write throws; with
        // three types, [0, 2] checks the first and third items.
        for (int i : mSelectedItems) {
            checkedItems[i] = true;
        }

        CharSequence cs[] = mItemList.toArray(new CharSequence[mItemList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.templatesFilter)
                .setMultiChoiceItems(cs, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i, boolean isChecked) {
                        if (isChecked) {
                            mSelectedItems.add(i);
                        } else if (mSelectedItems.contains(i)) {
                            // Boxing with Integer.valueOf selects remove(Object), removing the
                            // value; remove(int) would remove by position, for example throwing
                            // for i = 2 in the list [2].
                            mSelectedItems.remove(Integer.valueOf(i));
                        }
                    }
                }).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The host activity must be Templates, or the cast throws.
                Templates activity = (Templates) getActivity();
                activity.setFilter(mSelectedItems);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return builder.show();
    }
}
