/*
 * Shows a list of RasterItem values in a RecyclerView, inflating each row from item_raster_list
 * through data binding and filling it in its view holder. The adapter keeps the very list it is
 * given, not a copy, so changes to that list appear only after the caller notifies the adapter or
 * replaces it.
 */
package pl.com.jaldetra.dronedata.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.com.jaldetra.dronedata.R;
import pl.com.jaldetra.dronedata.databinding.ItemRasterListBinding;
import pl.com.jaldetra.dronedata.datamodels.RasterItem;

public class RasterAdapter extends RecyclerView.Adapter<RasterAdapter.RasterViewHolder> {

    private final List<RasterItem> mItems;
    private final LayoutInflater layoutInflater;
    private static final int itemLayout = R.layout.item_raster_list;

    public RasterAdapter(Context context, List<RasterItem> items) {
        mItems = items;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RasterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToParent is false because RecyclerView adds the row to the parent itself.
        ItemRasterListBinding inflatedView = DataBindingUtil.inflate(layoutInflater, itemLayout, parent, false);
        return new RasterViewHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(@NonNull RasterViewHolder holder, int position) {
        final var item = mItems.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class RasterViewHolder extends RecyclerView.ViewHolder {
        private final ItemRasterListBinding binding;

        public RasterViewHolder(final ItemRasterListBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bind(final RasterItem item) {
            // Visibility is set on every bind because holders are reused. A row with no
            // description hides both the subtitle and the icon, and a reused holder that then gets
            // a description shows them again.
            int visibility = item.desc == null ? View.GONE : View.VISIBLE;
            this.binding.itemSubtitle.setVisibility(visibility);
            this.binding.icon.setVisibility(visibility);
            // Handing the item to the binding lets the layout's expressions fill the remaining
            // views.
            this.binding.setItem(item);
        }
    }
}
