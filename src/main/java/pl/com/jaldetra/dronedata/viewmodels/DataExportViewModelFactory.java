/*
 * Creates DataExportViewModel instances that carry the login credentials, which the default
 * Android factory cannot pass to a constructor.
 */
package pl.com.jaldetra.dronedata.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class DataExportViewModelFactory extends ViewModelProvider.AndroidViewModelFactory {

    private final Application mApplication;
    private final String userName;
    private final String password;

    public DataExportViewModelFactory(Application application, String user, String password) {
        super(application);
        this.mApplication = application;
        this.userName = user;
        this.password = password;
    }

    /**
     * Ignores the requested class and always builds DataExportViewModel.
     */
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        //noinspection unchecked
        return (T) new DataExportViewModel(mApplication, userName, password);
    }
}
