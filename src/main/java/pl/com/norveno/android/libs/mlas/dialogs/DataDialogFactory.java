/*
 * Holds a single, process-wide factory for creating the data dialog, which lets a subclass make
 * `create` return a customized `DataDialog`. `getInstance` returns null until `registerInstance`
 * has been called.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

public class DataDialogFactory {
    public static final DataDialogFactory DEFAULT_INSTANCE = new DataDialogFactory();

    private static DataDialogFactory instance = null;

    protected DataDialogFactory() {
    }

    public DataDialog create() {
        return new DataDialog();
    }

    public static DataDialogFactory getInstance() {
        return DataDialogFactory.instance;
    }

    /**
     * Accepts exactly one non-null factory; any later call throws, even one passing the same
     * instance.
     */
    public synchronized static void registerInstance(final DataDialogFactory instance) {
        if (instance == null) {
            throw new IllegalArgumentException("Factory cannot be a null value.");
        }

        if (DataDialogFactory.instance != null) {
            throw new IllegalStateException("Factory instance cannot be registered twice.");
        }

        DataDialogFactory.instance = instance;
    }
}
