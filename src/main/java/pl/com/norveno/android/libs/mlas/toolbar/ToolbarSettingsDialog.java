/*
 * Shows a list of toolbar settings for a ToolbarView: freeze, display labels and force single
 * column. showDialog rebuilds the rows from the view's current state and turns them into display
 * strings. Each tap is mapped back through the same rows by position to flip the matching setting.
 * Only one dialog is kept at a time, and dismiss closes and forgets it.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mlas.R;

final class ToolbarSettingsDialog {
    private final ToolbarView toolbarView;
    /**
     * Rebuilt on every showDialog; the order must match the string array, because taps are
     * resolved by index.
     */
    private final ArrayList<DialogItem> dialogItems;

    /**
     * Null while no dialog is open or after dismiss.
     */
    private AlertDialog dialog = null;

    public ToolbarSettingsDialog(ToolbarView toolbarView) {
        this.toolbarView = toolbarView;
        this.dialogItems = new ArrayList<>();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void showDialog() {
        // Closes an earlier dialog before building the new one, so two never stack; the reference
        // is overwritten below.
        if (dialog != null) {
            dialog.dismiss();
        }

        // Must run before createStringItems, which reads dialogItems.
        prepareDialogItems();

        dialog = new AlertDialog.Builder(toolbarView.getContext())
                .setNeutralButton(R.string.close, null)
                .setItems(createStringItems(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index in the string array, which equals the dialogItems
                        // index because both come from one list in one order. For example, tapping
                        // the second row (which 1) gives DISPLAY_LABELS_ID and flips showTitles.
                        // The list dialog closes on the tap, so the new value appears on the next
                        // showDialog.
                        switch (dialogItems.get(which).id) {
                            case DialogItem.FREEZE_ID:
                                toolbarView.toggleIsFrozen();
                                break;
                            case DialogItem.DISPLAY_LABELS_ID:
                                toolbarView.setShowTitles(!toolbarView.getShowTitles());
                                break;
                            case DialogItem.FORCE_SINGLE_COLUMN_ID:
                                toolbarView.setPreferSingleColumn(!toolbarView.getPreferSingleColumn());
                                break;
                            default:
                                // Reached only if prepareDialogItems adds an id other than the
                                // three constants.
                                throw new IllegalStateException("Unsupported item id: " + dialogItems.get(which).id);
                        }
                    }
                })
                .setCancelable(true)
                .create();
        // Tapping outside or pressing back closes the dialog without changing anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private String[] createStringItems() {
        int count = dialogItems.size();
        String[] stringItems = new String[count];
        for (int index = 0; index < count; ++index) {
            DialogItem item = dialogItems.get(index);
            String displayItem = getString(item.titleResId);
            // The freeze row has no value and shows only its title; the other rows show the title,
            // " : " and the yes or no string.
            if (item.valueResId != null) {
                displayItem += " : ";
                displayItem += getString(item.valueResId);
            }
            stringItems[index] = displayItem;
        }

        return stringItems;
    }

    private String getString(int stringResId) {
        return toolbarView.getResources().getString(stringResId);
    }

    private void prepareDialogItems() {
        dialogItems.clear();

        // The freeze row carries no value; instead its title switches between two strings
        // depending on isFrozen.
        if (toolbarView.isFrozen()) {
            dialogItems.add(new DialogItem(DialogItem.FREEZE_ID, R.string.toolbar_freeze_off, null));
        } else {
            dialogItems.add(new DialogItem(DialogItem.FREEZE_ID, R.string.toolbar_freeze_on, null));
        }

        dialogItems.add(new DialogItem(DialogItem.DISPLAY_LABELS_ID, R.string.toolbar_display_labels,
                toolbarView.getShowTitles() ? R.string.yes : R.string.no));

        dialogItems.add(new DialogItem(DialogItem.FORCE_SINGLE_COLUMN_ID, R.string.toolbar_force_single_column,
                toolbarView.getPreferSingleColumn() ? R.string.yes : R.string.no));
    }

    /**
     * One dialog row: an action id, a title string resource and an optional value string resource.
     */
    private static class DialogItem {
        public static final int FREEZE_ID = 0;
        public static final int DISPLAY_LABELS_ID = 1;
        public static final int FORCE_SINGLE_COLUMN_ID = 2;

        public final int id;
        public final int titleResId;
        /**
         * Boxed so that null can mean the row has no value suffix.
         */
        public final Integer valueResId;

        public DialogItem(int id, int titleResId, Integer valueResId) {
            this.id = id;
            this.titleResId = titleResId;
            this.valueResId = valueResId;
        }
    }
}
