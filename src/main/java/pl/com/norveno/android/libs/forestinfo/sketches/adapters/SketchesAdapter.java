/*
 * Shows an array of sketches in a RecyclerView. It inflates one of two row layouts by sketch type
 * and fills each row's common and type-specific fields. A tap expands or collapses a row's two
 * detail sections, and checkedItems keeps the ids of expanded sketches so onBindViewHolder can
 * restore the right state on recycled views. A long press opens a popup menu whose actions go to
 * the SketchPicked callbacks or the SketchNoteHandler; the document action first runs
 * SketchesPdfExtractor. Rows are found in mDataset through the RecyclerView layout position of the
 * clicked view.
 */
package pl.com.norveno.android.libs.forestinfo.sketches.adapters;

import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.sketches.SketchNoteHandler;
import pl.com.norveno.android.libs.forestinfo.sketches.db.SketchDb;
import pl.com.norveno.android.libs.forestinfo.sketches.models.ListItemSketch;

public class SketchesAdapter extends RecyclerView.Adapter<SketchViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {


    /**
     * Ids of sketches whose details are expanded, stored as both key and value; only whether an id
     * is present matters. Keying by id rather than position keeps the state with the sketch when
     * its row view is reused.
     */
    private LongSparseArray<Long> checkedItems = new LongSparseArray<>();

    private ListItemSketch[] mDataset;
    private SketchPicked sketchPicked;
    private RecyclerView rv;
    private SketchNoteHandler sketchNoteHandler;
    private SimpleDateFormat sdf;
    /**
     * Directory where SketchesPdfExtractor writes the document PDF; sketchDb supplies the PDF's
     * bytes.
     */
    private File cacheDir;
    private SketchDb sketchDb;

    public SketchesAdapter(RecyclerView rv, ListItemSketch[] mDataset,
                           SketchPicked sketchPicked, SketchNoteHandler sketchNoteHandler,
                           File cacheDir, SketchDb sketchDb) {
        this.rv = rv;
        this.sketchPicked = sketchPicked;
        this.sketchNoteHandler = sketchNoteHandler;
        this.mDataset = mDataset;
        this.sdf = new SimpleDateFormat("yyyy.MM.dd");
        this.cacheDir = cacheDir;
        this.sketchDb = sketchDb;
    }

    @Override
    public void onClick(View view) {
        // The row's layout position selects the sketch. The visibility of the first detail section
        // decides the toggle. Both sections always change together, and checkedItems is updated to
        // match.
        View detailsView = view.findViewById(R.id.list_item_sketch_details);
        View detailsView2 = view.findViewById(R.id.list_item_sketch_details2);
        int viewTag = rv.getChildLayoutPosition(view);
        ListItemSketch listItemSketch = mDataset[viewTag];
        if (detailsView.getVisibility() == View.VISIBLE) {
            detailsView.setVisibility(View.GONE);
            detailsView2.setVisibility(View.GONE);
            checkedItems.remove(listItemSketch.forestSketchId);
        } else {
            detailsView.setVisibility(View.VISIBLE);
            detailsView2.setVisibility(View.VISIBLE);
            checkedItems.put(listItemSketch.forestSketchId, listItemSketch.forestSketchId);
        }
    }


    /**
     * Maps the sketch's type code to that type's viewType; onCreateViewHolder maps it back with
     * findByViewCode.
     */
    @Override
    public int getItemViewType(int position) {
        return ListItemSketch.Type.findByTypeCode(mDataset[position].sketchTypeCd).viewType;
    }

    @Override
    public SketchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // ZREBOWY rows get the _z layout and every other type gets the _o layout. The adapter
        // itself is the click and long-click listener for each row.
        ListItemSketch.Type type = ListItemSketch.Type.findByViewCode(viewType);
        if (ListItemSketch.Type.ZREBOWY.equals(type)) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sketch_z, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sketch_o, parent, false);
        }
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return new SketchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SketchViewHolder holder, int position) {
        holder.addressForest.setText(mDataset[position].addressForest);
        holder.creationDate.setText(mDataset[position].creationDate);
        holder.status.setText(mDataset[position].status.name);
        holder.year.setText(mDataset[position].year);
        holder.author.setText(mDataset[position].author);

        // Only ZREBOWY and ODNOWIENIOWY sketches get type-specific fields. Any other type keeps
        // the _o layout with those fields untouched.
        ListItemSketch.Type type = ListItemSketch.Type.findByViewCode(getItemViewType(position));
        if (ListItemSketch.Type.ZREBOWY.equals(type)) {
            populateZ(holder, mDataset[position]);
        } else if (ListItemSketch.Type.ODNOWIENIOWY.equals(type)) {
            populateO(holder, mDataset[position]);
        }

        // A recycled holder keeps the visibility of the row it showed before, so it is reconciled
        // with checkedItems. For example, a holder left expanded for sketch 5 and now bound to
        // sketch 9, which was never expanded, gets its details hidden.
        if (holder.details.getVisibility() == View.VISIBLE) {
            if (checkedItems.get(mDataset[position].forestSketchId) == null) {
                holder.details.setVisibility(View.GONE);
                holder.details2.setVisibility(View.GONE);
            }
        } else {
            if (checkedItems.get(mDataset[position].forestSketchId) != null) {
                holder.details.setVisibility(View.VISIBLE);
                holder.details2.setVisibility(View.VISIBLE);
            }
        }
    }

    private void populateO(SketchViewHolder holder, ListItemSketch listItemSketch) {
        holder.odnow.setText(listItemSketch.measureCdO);
        holder.rokCiec.setText(listItemSketch.cutYear);
        holder.gleba.setText(listItemSketch.soilPrepMethodCd);
        holder.skladGat.setText(listItemSketch.skladGatUp);
    }

    private void populateZ(SketchViewHolder holder, ListItemSketch listItemSketch) {
        holder.rebnia.setText(listItemSketch.measureCdZ);
        holder.rodzajCiec.setText(listItemSketch.cuttingType);
        holder.pobMas.setText(listItemSketch.largeTimberPerc);
        holder.zadrzew.setText(listItemSketch.standdensityIndex);
        holder.tsl.setText(listItemSketch.siteTypeCd);
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    @Override
    public boolean onLongClick(final View v) {
        // The doc entry is hidden for sketches without a document. Both note entries are hidden
        // unless the notes-for-sketches feature is ENABLED.
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.popup_sketches, popupMenu.getMenu());
        int viewTag = rv.getChildLayoutPosition(v);
        if (!mDataset[viewTag].hasDoc) {
            popupMenu.getMenu().findItem(R.id.menuItemShowSketchDoc).setVisible(false);
        }
        if (!AppFeatureState.ENABLED.equals(AppFeatures.getInstance().stateOfNotesForSketches())) {
            popupMenu.getMenu().findItem(R.id.menuItemAddNote).setVisible(false);
            popupMenu.getMenu().findItem(R.id.menuItemAddNoteWithoutRemarks).setVisible(false);
        }
        // Force the popup menu to show item icons via its internal helper
        try {
            // Reflection reads the menu's mPopup field and calls setForceShowIcon(true) on that
            // object. If the field's class or the method is missing, the caught exception is
            // printed and the menu still opens, just without forced icons.
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each branch looks up the row's position again when the item is chosen, rather
                // than capturing the sketch earlier, and hands that sketch or its id to the
                // matching handler.
                Long forestSketchId;
                if (item.getItemId() == R.id.menuItemShowSketch) {
                    int viewTag = rv.getChildLayoutPosition(v);
                    ListItemSketch listItemSketch = mDataset[viewTag];
                    forestSketchId = listItemSketch.forestSketchId;
                    sketchPicked.onShowSketchOnMap(forestSketchId);
                } else if (item.getItemId() == R.id.menuItemShowSketchDoc) {
                    int viewTag = rv.getChildLayoutPosition(v);
                    ListItemSketch listItemSketch = mDataset[viewTag];
                    forestSketchId = listItemSketch.forestSketchId;
                    // extractPdf returns null when no document data exists.
                    File sketchPdf = SketchesPdfExtractor.extractPdf(
                            sketchDb, cacheDir, forestSketchId);
                    // onShowSketchDoc can therefore receive null and must handle it.
                    sketchPicked.onShowSketchDoc(sketchPdf);
                } else if (item.getItemId() == R.id.menuItemAddNote) {
                    int viewTag = rv.getChildLayoutPosition(v);
                    ListItemSketch listItemSketch = mDataset[viewTag];
                    sketchNoteHandler.addNote(listItemSketch);
                } else if (item.getItemId() == R.id.menuItemAddNoteWithoutRemarks) {
                    int viewTag = rv.getChildLayoutPosition(v);
                    ListItemSketch listItemSketch = mDataset[viewTag];
                    sketchNoteHandler.addNoteWithoutRemarks(listItemSketch);
                } else if (item.getItemId() == R.id.menuItemShowSketchDetails) {
                    int viewTag = rv.getChildLayoutPosition(v);
                    ListItemSketch listItemSketch = mDataset[viewTag];
                    sketchNoteHandler.showSketchDetails(listItemSketch);
                }
                return false;
            }
        });
        popupMenu.show();
        // Returning true consumes the long press, so the row's click listener does not also toggle
        // its details.
        return true;
    }

    /**
     * Callbacks for the map and document actions of the long-press menu. The PDF argument may be
     * null when no document could be written.
     */
    public interface SketchPicked {
        void onShowSketchOnMap(Long forestSketchId);
        void onShowSketchDoc(File pdf);
    }

}
