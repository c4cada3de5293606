/*
 * Lists cache types with their sizes and lets the user clear each one after a confirmation. The
 * adapter starts with a loading row for each CacheDbExtensions value. Sizes arrive through the
 * KeyCacheSizeItems argument map or later addNewCacheItem calls, and a size of zero removes that
 * type's row. Clearing runs CacheManager.clearCache on a background executor behind a progress
 * dialog with orientation locked. It then tells a SettingsActivity host to drop the item and
 * removes the row locally. Whenever summarize finds no rows left, it shows a toast and dismisses
 * the dialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheDbExtensions;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheSizeItem;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;

/**
 * Dialog zarządzania cache
 */
public class ClearCacheDialog extends AppCompatDialogFragment {
    public static final String TAG = "ClearCacheDialog";
    public static final String KeyCacheSizeItems = "KeyCacheSizeItems";
    private static final String KeyWasCacheCleared = "KeyWasCacheCleared";
    /**
     * Set to true after a clear completes and carried across recreation through
     * onSaveInstanceState.
     */
    private boolean wasCacheCleared = false;
    private static final boolean DEBUG = false;
    private CacheItemsAdapter cacheItemsAdapter;

    public static class ViewHolder {
        public TextView cacheName;
        public TextView cacheSize;
        public ImageButton clearButton;
        public ProgressBar progress;
    }

    public interface ClearCacheResponse {
        void onClearCacheDialogClose();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.clear_cache_dialog_title);
        // The adapter is built here because its constructor needs the attached activity for its
        // inflater. addNewCacheItem dereferences it, so it must not be called before
        // onCreateDialog has run.
        cacheItemsAdapter = new CacheItemsAdapter();
        Bundle args;
        args = getArguments();
        // Each size in the argument map replaces that type's loading row; types missing from the
        // map stay in the loading state. summarize then closes the dialog if every row was
        // removed, for example when all sizes were zero.
        if (args != null && args.containsKey(KeyCacheSizeItems)) {
            @SuppressWarnings("unchecked")
            HashMap<CacheDbExtensions, Long> cacheItemsMap = (HashMap<CacheDbExtensions, Long>) args.getSerializable(KeyCacheSizeItems);
            if (cacheItemsMap != null) {
                for (CacheDbExtensions item : cacheItemsMap.keySet()) {
                    cacheItemsAdapter.addCacheItem(item, cacheItemsMap.get(item));
                }
                cacheItemsAdapter.summarize();
            }
        }
        // The adapter gets no item click listener, so rows react only through their own clear
        // buttons.
        builder.setAdapter(cacheItemsAdapter, null);
        if (savedInstanceState != null && savedInstanceState.containsKey(KeyWasCacheCleared)) {
            wasCacheCleared = savedInstanceState.getBoolean(KeyWasCacheCleared, false);
        } else {
            wasCacheCleared = false;
        }
        // The neutral button has no listener, so it only closes the dialog.
        builder.setNeutralButton(R.string.close, null);
        AlertDialog dialog = builder.create();

        return dialog;
    }

    /**
     * Metoda dodaje nowy element do listy cachy
     * @param cacheext obiekt
     * @param size rozmiar
     * @param summarize czy po dodaniu uruchomić metode summarize
     */
    public void addNewCacheItem(CacheDbExtensions cacheext, Long size, boolean summarize) {
        // summarize is optional, so a caller adding several sizes in a row can check for an empty
        // list only after the last one.
        cacheItemsAdapter.addCacheItem(cacheext, size);
        if (summarize) {
            cacheItemsAdapter.summarize();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Metoda wywoływana jest po usunięciu cache
     * Uruchamia wysłanie informacji o konieczności zaktualizowania rozmiaru w SettingsActivity
     * @param cacheext obiekt
     */
    private void updateCacheSize(CacheDbExtensions cacheext) {
        // Only a SettingsActivity host is told about the clear. With any other host, or when
        // detached, only this dialog's list changes.
        FragmentActivity act = getActivity();
        if (act != null && act instanceof SettingsActivity) {
            SettingsActivity settingsActivity = (SettingsActivity) act;
            settingsActivity.removeCacheItem(cacheext);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KeyWasCacheCleared, wasCacheCleared);
    }

    /**
     * Pokazuje alert z potwierdzeniem usunięcia wybrane cache
     * @param cacheExt obiekt
     */
    private void confirmClearCacheDialog(final CacheDbExtensions cacheExt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getText(R.string.clear_cache_confirm_delete_title));
        builder.setMessage(getText(R.string.clear_cache_confirm_delete_description));
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Clearing starts only from the positive button; the negative button does nothing
                // beyond closing the alert.
                clearCache(cacheExt);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Rozpocznij usuwanie cache
     * @param cacheExt typ cache który ma zostać usunięty
     */
    private void clearCache(final CacheDbExtensions cacheExt) {

        // onPreExecute and onPostExecute run on the main thread around doInBackground, and each
        // reads getActivity at the moment it runs.
        AsyncTask<CacheDbExtensions, Void, Void> task = new AsyncTask<CacheDbExtensions, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // Rotation is locked for the duration, so the fragment stays attached to this activity.
                ScreenOrientationHelper.lockScreenOrientation(getActivity());
                ProgressInfoDialogFragment.showDialog((AppCompatActivity) getActivity(), getString(R.string.clear_cache_progress));
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(CacheDbExtensions... params) {
                // Runs off the main thread; params[0] is the cacheExt passed to executeOnExecutor.
                CacheManager.clearCache(params[0]);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The progress dialog is hidden and rotation unlocked before the list is updated.
                ProgressInfoDialogFragment.hideDialog((AppCompatActivity) getActivity());
                ScreenOrientationHelper.unlockScreenOrientation(getActivity());
                wasCacheCleared = true;
                updateCacheSize(cacheExt);
                // A size of 0 makes addCacheItem remove the row without adding a new one. If that
                // was the last row, summarize then dismisses the dialog.
                cacheItemsAdapter.addCacheItem(cacheExt, 0L);
                cacheItemsAdapter.summarize();
                super.onPostExecute(result);
            }

        };
        // THREAD_POOL_EXECUTOR runs the task concurrently instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cacheExt);
    }

    private class CacheItemsAdapter extends BaseAdapter {

        /**
         * Rows in display order; a null cacheSize marks a size that is still loading.
         */
        private List<CacheSizeItem> cacheItems = new ArrayList<>();
        private LayoutInflater mInflater;

        public CacheItemsAdapter() {
            // Seeds a loading row for each cache type, so every type is listed before its size is
            // known.
            for (CacheDbExtensions ext : CacheDbExtensions.values()) {
                cacheItems.add(new CacheSizeItem(ext, null));
            }
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Finds the index of the last row with this type, removes that row, and appends a new row
         * only when the size is positive. For example, a size of 2048 moves the type's row to the
         * end with that size, while a size of 0 drops it.
         */
        public void addCacheItem(CacheDbExtensions cacheExt, Long cacheSize) {
            int replaceIndex = -1;
            for (int i = 0; i < cacheItems.size(); i++) {
                if (cacheItems.get(i).cacheType.equals(cacheExt)) {
                    replaceIndex = i;

                }
            }
            if (replaceIndex > -1 && replaceIndex <= cacheItems.size() - 1) {
                cacheItems.remove(replaceIndex);
            }
            if (cacheSize > 0) {
                cacheItems.add(new CacheSizeItem(cacheExt, cacheSize));
            }
            notifyDataSetChanged();
        }

        public void summarize() {
            // An empty list means nothing is left to clear, so the user is told and the dialog
            // closes.
            if (cacheItems.size() == 0) {
                Toast.makeText(getActivity(), getText(R.string.clear_cache_no_cache_toast), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        }

        @Override
        public int getCount() {
            return cacheItems.size();
        }

        @Override
        public Object getItem(int position) {
            return cacheItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position serves as the id; ids shift when addCacheItem moves or removes rows.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View vi = convertView;
            final CacheSizeItem item = cacheItems.get(position);
            // A new row is inflated and its views cached in a ViewHolder, while a recycled row
            // reuses the holder from its tag. Both branches rebind every field and the click
            // listener, because a recycled row may have shown another cache type.
            if (convertView == null) {
                holder = new ViewHolder();
                vi = mInflater.inflate(R.layout.clear_cache_item_row, null);
                holder.cacheName = vi.findViewById(R.id.clear_cache_item_name);
                holder.cacheSize = (TextView) vi.findViewById(R.id.clear_cache_item_size);
                holder.clearButton = vi.findViewById(R.id.clear_cache_button);
                holder.progress = vi.findViewById(R.id.clear_cache_item_progress);
                // A null size shows the progress bar and loading text, and disables the clear
                // button until a size arrives.
                if (item.cacheSize == null) {
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.cacheSize.setText(R.string.settings_items_progress_loading_description);
                    holder.clearButton.setEnabled(false);
                } else {
                    holder.progress.setVisibility(View.GONE);
                    holder.clearButton.setEnabled(true);
                    // The byte count is converted by StorageHelper.bytesToHumanReadable before
                    // display.
                    String sizeText = StorageHelper.bytesToHumanReadable(item.cacheSize);
                    holder.cacheSize.setText(sizeText);
                }
                holder.cacheName.setText(item.cacheType.nameResId);
                final CacheDbExtensions cacheExt = item.cacheType;
                holder.clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows a confirmation first; the cache is cleared only from that alert's
                        // positive button.
                        confirmClearCacheDialog(cacheExt);
                    }
                });
                vi.setTag(holder);
            } else {
                // The recycled row's holder already points at this row's views, so only the data
                // is rebound.
                holder = (ViewHolder) vi.getTag();
                if (item.cacheSize == null) {
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.cacheSize.setText(R.string.settings_items_progress_loading_description);
                    holder.clearButton.setEnabled(false);
                } else {
                    holder.progress.setVisibility(View.GONE);
                    holder.clearButton.setEnabled(true);
                    String sizeText = StorageHelper.bytesToHumanReadable(item.cacheSize);
                    holder.cacheSize.setText(sizeText);
                }
                holder.cacheName.setText(item.cacheType.nameResId);
                final CacheDbExtensions cacheExt = item.cacheType;
                holder.clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmClearCacheDialog(cacheExt);
                    }
                });
            }
            return vi;

        }
    }
}
