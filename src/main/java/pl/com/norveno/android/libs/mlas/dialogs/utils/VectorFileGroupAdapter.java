/*
 * Lists the files a user picked for import, each with a number, its file name, its layer name, and
 * buttons to rename or remove it. Three collections keyed by file name sit beside the adapter's
 * items: layer names, names marked invalid, and removed names. addAll skips removed files and
 * gives new ones a default layer name. The name map and the removed set can be flattened to string
 * arrays and rebuilt, so a caller can save and restore them. Restored removals only filter files
 * if recreateExcludeSetFromArray runs before addAll.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.views.MarqueeTextView;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.ChangeStringLayerNameDialog;

/**
 *
 * Adapter wyświetlający pliki ze współrzędnymi wybrane przez użytkownika
 *
 */
public class VectorFileGroupAdapter extends ArrayAdapter<File> {
    private static final String DIALOG_TAG = "dialog";
    private final LayoutInflater inflater;
    /**
     * Dark red at alpha 80 of 255, used as the row background for names marked invalid.
     */
    private final int invalidColor;
    private final int transparentColor;
    /**
     * Set only when the context implements the interface; otherwise removals notify nobody.
     */
    private final @Nullable OnVectorFileRemovedListener listener;
    private boolean inputsDisabled = false;

    /**
     * Keyed by file name alone, so two files with the same name in different folders share one
     * layer name and one exclusion.
     */
    private Map<String, String> fileLayerMap;
    private List<String> invalidNames;
    /**
     * Joins key and value when the map is flattened. A name that itself contains "##" splits into
     * more than two parts and is dropped on restore.
     */
    private static final String MAP_ELEMENT_SEPARATOR = "##";
    private Set<String> excludeSet; // pliki które użytkownik wyłączył

    private final FragmentManager fragmentManager;

    boolean selectedToDelete = false;

    public interface OnVectorFileRemovedListener {
        void onLayerRemoved();
    }

    public VectorFileGroupAdapter(Context context, FragmentManager fragmentManager) {
        super(context, R.layout.list_item_vector_file);
        this.inflater = LayoutInflater.from(context);
        this.fragmentManager = fragmentManager;

        if (context instanceof OnVectorFileRemovedListener)
            this.listener = (OnVectorFileRemovedListener) context;
        else
            this.listener = null;

        this.invalidColor = ColorUtils.setAlphaComponent(context.getResources().getColor(android.R.color.holo_red_dark), 80);
        this.transparentColor = context.getResources().getColor(android.R.color.transparent);

        this.fileLayerMap = new HashMap<>();
        this.invalidNames = new ArrayList<>();
        this.excludeSet = new HashSet<>();
    }

    public void disableInputs() {
        this.inputsDisabled = true;
    }

    public void enableInputs() {
        this.inputsDisabled = false;
    }

    /**
     * Only records the flag; the red background shows on the next getView. The contains check
     * keeps each name in the list at most once.
     */
    public void setNameIsOk(int position, boolean isValid) {
        File file = getItem(position);
        if (isValid)
            this.invalidNames.remove(file.getName());
        else if (!this.invalidNames.contains(file.getName()))
            this.invalidNames.add(file.getName());
    }

    /**
     * Each entry becomes "file##layer", for example "a.kml##Roads". The order follows HashMap
     * iteration, not list order.
     */
    public String[] getNameMapAsArray() {
        String[] array = new String[this.fileLayerMap.size()];

        int idx = 0;

        for (Map.Entry<String, String> entry : this.fileLayerMap.entrySet()) {
            array[idx] = entry.getKey() + MAP_ELEMENT_SEPARATOR + entry.getValue();
            idx++;
        }

        return array;
    }

    public String[] getExcludeArray() {
        String[] array = new String[this.excludeSet.size()];

        int idx = 0;

        for (String item : excludeSet) {
            array[idx] = item;
            idx++;
        }

        return array;
    }

    /**
     * Entries are added or overwritten and nothing is cleared. An entry with an empty layer name,
     * such as "a.kml##", splits to one part because split drops trailing empty strings, and is
     * skipped.
     */
    public void recreateNameMapFromArray(String[] array) {
        for (String item : array) {
            String[] pair = item.split(MAP_ELEMENT_SEPARATOR); // pair[0] == identifier, pair[1] == name
            if (pair.length == 2)
                this.fileLayerMap.put(pair[0], pair[1]);
        }
    }

    public void recreateExcludeSetFromArray(String[] array) {
        Collections.addAll(this.excludeSet, array);
    }

    public void changeLayerName(String identifier, String name) {
        this.fileLayerMap.put(identifier, name);
        notifyDataSetChanged();
    }

    /**
     * The second value is null for a file whose name never got a map entry through addAll or
     * changeLayerName.
     */
    public Pair<String, String> getLayerWithName(int position) {
        File file = getItem(position);
        return new Pair<>(file.getName(), this.fileLayerMap.get(file.getName()));
    }

    @Override
    public void addAll(Collection<? extends File> collection) {
        // Both addAll overrides apply the same filter. Excluded names are skipped, and a default
        // layer name is stored only when none exists, so names restored or renamed earlier
        // survive.
        Collection<File> filteredCollection = new ArrayList<>(collection.size());

        for (File file: collection) {
            if (excludeSet.contains(file.getName()))
                continue;
            if (! this.fileLayerMap.containsKey(file.getName()))
                this.fileLayerMap.put(file.getName(), getDefaultNameFor(file));
            filteredCollection.add(file);
        }

        super.addAll(filteredCollection);
    }

    @Override
    public void addAll(File... items) {
        Collection<File> collection = new ArrayList<>(items.length);

        for (File file: items) {
            if (excludeSet.contains(file.getName()))
                continue;
            if (! this.fileLayerMap.containsKey(file.getName()))
                this.fileLayerMap.put(file.getName(), getDefaultNameFor(file));
            collection.add(file);
        }

        super.addAll(collection);
    }

    private String getDefaultNameFor(File file) {
        return FileHelper.getFileWithoutExtension(file).getName();
    }

    protected void removeItem(File fileToRemove) {
        // The file name goes into the exclude set first, so the re-add below, and any later
        // addAll, also drop other files with the same name.
        excludeSet.add(fileToRemove.getName());
        int count = getCount();
        List<File> temp = new ArrayList<>(count - 1);
        for (int i = 0; i < count; ++i) {
            final File item = getItem(i);
            if ( ! item.equals(fileToRemove))
                temp.add(item);
        }
        // The list is cleared and rebuilt through the overridden addAll, which filters again by
        // the exclude set.
        clear();
        addAll(temp);
        notifyDataSetChanged();

        if (listener != null)
            listener.onLayerRemoved();
    }

    @Override
    public @NonNull View getView(int position, View layoutView, @NonNull ViewGroup parent) {
        if (layoutView == null)
            layoutView = inflater.inflate(R.layout.list_item_vector_file, parent, false);

        ViewHolder viewHolder = (ViewHolder) layoutView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.fileNumber = layoutView.findViewById(R.id.vector_file_number);
            viewHolder.fileName = layoutView.findViewById(R.id.vector_file_name);
            viewHolder.layerName = layoutView.findViewById(R.id.vector_layer_name);
            viewHolder.renameButton = layoutView.findViewById(R.id.rename_layer);
            viewHolder.removeButton = layoutView.findViewById(R.id.remove_layer);

            layoutView.setTag(viewHolder);
        }

        final File file = getItem(position);
        // May be null if no name was stored for this file, which leaves the label empty.
        final String layerName = this.fileLayerMap.get(file.getName());

        // Numbers shown to the user start at 1, while positions start at 0.
        viewHolder.fileNumber.setText(String.valueOf(position + 1));
        viewHolder.fileName.setText(file.getName());
        viewHolder.layerName.setText(layerName);
        layoutView.setBackgroundColor(this.invalidNames.contains(file.getName()) ? this.invalidColor : this.transparentColor);

        // Built on every bind, so a recycled row always acts on the file and name it currently
        // shows.
        final View.OnClickListener renameButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at click time, so disableInputs works without rebinding the
                // rows.
                if (inputsDisabled)
                    return;
                AppCompatDialogFragment dialogFragment = new ChangeStringLayerNameDialog();
                // The dialog gets the file name as the layer key and the current layer name.
                Bundle args = new Bundle(2);
                args.putString("layerIdentifier", file.getName());
                args.putString("oldLayerName", layerName);
                dialogFragment.setArguments(args);
                dialogFragment.show(fragmentManager, DIALOG_TAG);
            }
        };

        viewHolder.renameButton.setOnClickListener(renameButtonListener);

        // Tapping the layer name opens the same rename dialog as the button.
        viewHolder.layerName.setOnClickListener(renameButtonListener);

        viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputsDisabled)
                    return;
                removeItem(file);
            }
        });

        return layoutView;
    }

    private class ViewHolder {
        TextView fileNumber;
        MarqueeTextView fileName;
        MarqueeTextView layerName;
        View renameButton;
        View removeButton;
    }
}
