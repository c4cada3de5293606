/*
 * Singleton factory whose create returns a DataExtendedDialog, so users of the base
 * DataDialogFactory get the extended dialog.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;

public class DataExtendedDialogFactory extends DataDialogFactory {

    public static final DataExtendedDialogFactory INSTANCE = new DataExtendedDialogFactory();

    protected DataExtendedDialogFactory() {
    }

    @Override
    public DataDialog create() {
        return new DataExtendedDialog();
    }
}
