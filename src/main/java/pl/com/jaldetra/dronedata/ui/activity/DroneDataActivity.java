/*
 * Hosts the drone-data screens. It requires login credentials in its launch extras, sets up the
 * shared repository and an activity-scoped DataExportViewModel, and swaps fragments in one
 * container on request. The fragments reach that same view model through this activity and ask for
 * screen changes through the NavigationHost navigateTo method.
 */
package pl.com.jaldetra.dronedata.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import pl.com.jaldetra.dronedata.R;
import pl.com.jaldetra.dronedata.databinding.ActivityDroneDataBinding;
import pl.com.jaldetra.dronedata.repository.SatMonitorRepository;
import pl.com.jaldetra.dronedata.ui.fragment.ConfigFragment;
import pl.com.jaldetra.dronedata.ui.fragment.RasterListFragment;
import pl.com.jaldetra.dronedata.ui.util.NavigationHost;
import pl.com.jaldetra.dronedata.viewmodels.DataExportViewModel;
import pl.com.jaldetra.dronedata.viewmodels.DataExportViewModelFactory;

public class DroneDataActivity extends AppCompatActivity implements NavigationHost {
    public static final String TAG = DroneDataActivity.class.getSimpleName();
    /**
     * Extra keys under which the launching intent supplies the username and password that go to
     * the view model factory.
     */
    public static final String USER_NAME = "userName";
    public static final String PASSWORD = "password";
    private ActivityDroneDataBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        var args = getIntent().getExtras();
        if (args == null) {
            // Without extras there are no credentials for the view model, so the activity fails at
            // once.
            throw new IllegalStateException("Intent bundle was not provided");
        }
        // The view model and the export service use the repository, made once at the app's
        // sat-monitoring address with the slash that Retrofit needs at the end of a base URL.
        SatMonitorRepository.initializeOnce(getString(R.string.satmonitor_base_url) + "/");
        DataExportViewModelFactory dataExportViewModelFactory = new DataExportViewModelFactory(
                getApplication(),
                args.getString(USER_NAME),
                args.getString(PASSWORD)
        );
        // The result is not kept. This call only builds the view model with the factory that
        // carries the credentials, so the fragments' later plain ViewModelProvider lookups on this
        // activity return this same instance.
        new ViewModelProvider(this, dataExportViewModelFactory).get(DataExportViewModel.class);
        // The binding is kept because navigateTo needs the fragment container's id.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_drone_data);
    }


    @Override
    public void navigateTo(final Class<?> fragmentCls) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(binding.fragmentContainerView.getId());
        // Asking for the screen that is already shown does nothing, so repeated requests do not
        // stack copies.
        if (currentFragment != null && fragmentCls == currentFragment.getClass()) {
            return;
        }

        Fragment fragment = null;
        boolean addBackStack = false;

        // Only these two fragment classes are recognised, and any other class leaves the screen
        // unchanged.
        if (fragmentCls == ConfigFragment.class) {
            fragment = new ConfigFragment();
        } else if (fragmentCls == RasterListFragment.class) {
            fragment = new RasterListFragment();
            // Only the raster list is put on the back stack, so Back from it returns to the
            // configuration screen. The configuration screen replaces the content without adding
            // an entry.
            addBackStack = true;
        }

        if (fragment == null) {
            return;
        }

        // The tag is the fragment's simple class name, for example RasterListFragment.
        final String tag = fragment.getClass().getSimpleName();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction()
                .replace(binding.fragmentContainerView.getId(), fragment, tag);

        if (addBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }
}
