/*
 * Base fragment whose subclasses implement saveConfig to persist their settings.
 */
package pl.com.norveno.android.libs.ui;

import androidx.fragment.app.Fragment;

abstract class ConfigFragment extends Fragment {
    abstract void saveConfig();
}
