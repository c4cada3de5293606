/*
 * Fills one raster list row from a RasterItem, writing its name, description and formatted source
 * size into three text views. The item is held as a plain reference with no observed fields. Only
 * setItem (bit 0) or invalidateAll (bit 1) refreshes the row. executeBindings clears both bits and
 * rewrites all three views whenever either is set.
 */
package pl.com.jaldetra.dronedata.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import pl.com.jaldetra.dronedata.BR;
import pl.com.jaldetra.dronedata.R;

public class ItemRasterListBindingImpl extends ItemRasterListBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The icon has an id but no binding, so it is found by id at slot 4. The bindings array
        // has 5 slots: the root at 0 and the three tagged text views at 1 to 3.
        sViewsWithIds.put(pl.com.jaldetra.dronedata.R.id.icon, 4);
    }
    @NonNull
    private final android.widget.LinearLayout rootLayout;

    public ItemRasterListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemRasterListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means nothing is observed, so onFieldChange never requests a
        // rebind. The title is slot 1, the subtitle slot 2 and the size slot 3.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            );
        // The lookup tags on the three text views and the root are cleared after mapping. The icon
        // found by id is not touched.
        this.itemSubtitle.setTag(null);
        this.itemTitle.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.sourceSize.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 1 is within the 0x3 mask in executeBindings, so this rebinds all three
                // views.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.item is accepted, and other ids return false. A non-RasterItem value under
        // BR.item fails at the cast.
        if (BR.item == variableId) {
            setItem((pl.com.jaldetra.dronedata.datamodels.RasterItem) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setItem(@Nullable pl.com.jaldetra.dronedata.datamodels.RasterItem Item) {
        // Later changes to the item's own fields are not shown until setItem or invalidateAll runs
        // again.
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String itemDesc = null;
        java.lang.String stringFormatItemSourceSizeResourcesGetStringSizeMb = null;
        float itemSourceSize = 0.0f;
        java.lang.String itemDescGetValue = null;
        java.lang.String itemName = null;

        pl.com.jaldetra.dronedata.datamodels.RasterItem item = mItem;

        // Mask 0x3 covers both bits. Any pending change re-reads every item field and the size_mb
        // string.
        if ((dirtyFlags & 0x3L) != 0) {



                // A null item leaves the name and description null and the size at 0.0f. The title
                // and subtitle are then cleared, and the size text is formatted from 0.0.
                if (item != null) {
                    // read item.name
                    itemName = item.name;
                    // read item.desc
                    itemDesc = item.desc;
                    // read item.sourceSize
                    itemSourceSize = item.sourceSize;
                }


                // read @string/size_mb
                stringFormatItemSourceSizeResourcesGetStringSizeMb = this.sourceSize.getResources().getString(R.string.size_mb);


                // read String.format(@string/size_mb, itemSourceSize)
                itemDescGetValue = java.lang.String.format(stringFormatItemSourceSizeResourcesGetStringSizeMb, itemSourceSize);
        }
        // Uses the same mask as the read phase, so values read in this pass are always written
        // out.
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.itemSubtitle, itemDesc);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.itemTitle, itemName);
            // itemDescGetValue holds the size_mb string formatted with itemSourceSize, not the
            // description. String.format uses the default locale, so the decimal separator follows
            // the device settings.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.sourceSize, itemDescGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): null
    flag mapping end*/
}
