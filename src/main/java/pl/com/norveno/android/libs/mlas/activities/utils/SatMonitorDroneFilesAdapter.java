/*
 * Shows Raster entries in a RecyclerView, each row with a type icon, description, creation date,
 * area code and buttons for the codes H, M and L. A button is visible only when the entry's
 * gpkgFileList has its code, and it shows the scaled resolution and size. It is disabled when the
 * layers array holds the file name built from the entry name and that code. Button clicks go to
 * the ItemButtonsClickListener with the row's adapter position, and setData swaps the list and the
 * array together.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;

public class SatMonitorDroneFilesAdapter extends RecyclerView.Adapter<SatMonitorDroneFilesAdapter.ViewHolder> {
    /**
     * Starts empty, so no row is bound and layers is not read before the first setData.
     */
    private List<Raster> data = new ArrayList<Raster>();
    private final ItemButtonsClickListener itemClickListener;
    private String[] layers;

    public void setData(List<Raster> data, String[] layers) {
        // Replacing both and calling notifyDataSetChanged rebinds every visible row, so the
        // buttons' enabled states follow the new layers array.
        this.data = data;
        this.layers = layers;
        notifyDataSetChanged();
    }

    public SatMonitorDroneFilesAdapter(ItemButtonsClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layers array is handed over on every bind, so recycled holders check the array
        // from the latest setData.
        return ViewHolder.from(parent, itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(data.get(position), layers);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Looks up its child views on every bind instead of keeping references to them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ItemButtonsClickListener itemClickListener;

        private ViewHolder(@NonNull View itemView, ItemButtonsClickListener itemClickListener) {
            super(itemView);
            this.itemClickListener = itemClickListener;
        }

        public static ViewHolder from(ViewGroup parent, ItemButtonsClickListener itemClickListener) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_sat_monitor_drone_file, parent, false);
            return new ViewHolder(itemView, itemClickListener);
        }

        public void bind(Raster item, String[] layers) {
            TextView descTextView = itemView.findViewById(R.id.sat_monitor_desc);
            TextView createDateTextView = itemView.findViewById(R.id.sat_monitor_create_date);
            TextView areaCdTextView = itemView.findViewById(R.id.sat_monitor_area_cd);
            ImageView typeImageView = itemView.findViewById(R.id.sat_monitor_ratser_type_image_view);
            // Only the code "R" gets the raster icon; any other code, null included, gets the
            // drone icon.
            if ("R".equals(item.getDataTypeCd())) {
                typeImageView.setImageDrawable(itemView.getContext().getDrawable(R.drawable.ic_raster));
            } else {
                typeImageView.setImageDrawable(itemView.getContext().getDrawable(R.drawable.ic_drone));
            }
            descTextView.setText(item.getDesc());
            createDateTextView.setText(String.format(itemView.getContext().getString(R.string.sat_monitor_file_create_date), item.getCreateDate()));
            // A null or empty area code shows as empty text.
            areaCdTextView.setText(item.getAreaCd() != null && !item.getAreaCd().isEmpty() ? item.getAreaCd() : "");
            Button hButton = itemView.findViewById(R.id.resolution_h_button);
            Button mButton = itemView.findViewById(R.id.resolution_m_button);
            Button lButton = itemView.findViewById(R.id.resolution_l_button);
            // INVISIBLE keeps the button's space, so rows line up whatever codes an entry has. The
            // label joins the scaled resolution with the size from
            // StorageHelper.bytesToHumanReadable in small text.
            if (item.getGpkgFileList().containsKey("H")) {
                hButton.setVisibility(View.VISIBLE);
                hButton.setText(Html.fromHtml(item.getResolutionWithUnit("H") + "<small> (" + StorageHelper.bytesToHumanReadable(item.getGpkgFileList().get("H"), 1) + ") </small>"));
            } else {
                hButton.setVisibility(View.INVISIBLE);
            }
            if (item.getGpkgFileList().containsKey("M")) {
                mButton.setVisibility(View.VISIBLE);
                mButton.setText(Html.fromHtml(item.getResolutionWithUnit("M") + "<small> (" + StorageHelper.bytesToHumanReadable(item.getGpkgFileList().get("M"), 1) + ") </small>"));
            } else {
                mButton.setVisibility(View.INVISIBLE);
            }
            if (item.getGpkgFileList().containsKey("L")) {
                lButton.setVisibility(View.VISIBLE);
                lButton.setText(Html.fromHtml(item.getResolutionWithUnit("L") + "<small> (" + StorageHelper.bytesToHumanReadable(item.getGpkgFileList().get("L"), 1) + ") </small>"));
            } else {
                lButton.setVisibility(View.INVISIBLE);
            }


            hButton.setEnabled(true);
            mButton.setEnabled(true);
            lButton.setEnabled(true);

            // Enabled state is set on every bind because holders are reused across entries. For an
            // entry named "name", the H button is disabled when layers contains "name_H.gpkg".
            hButton.setEnabled(!isRasterExist(layers, item, "H"));
            mButton.setEnabled(!isRasterExist(layers, item, "M"));
            lButton.setEnabled(!isRasterExist(layers, item, "L"));

            // Listeners are replaced on each bind and call getAdapterPosition only at click time.
            // They report the row the holder shows then, or NO_POSITION (-1) while it is being
            // removed.
            hButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onHighResolutionClick(v, getAdapterPosition());
                    }
                }
            });
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onMediumResolutionClick(v, getAdapterPosition());
                    }
                }
            });
            lButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onLowResolutionClick(v, getAdapterPosition());
                    }
                }
            });
        }

        private boolean isRasterExist(String[] layers, Raster item, String resolutionCd) {
            // Case-sensitive exact match on the whole file name; returns at the first hit.
            for (String layer: layers){
                if (layer.equals(item.getName() + "_" + resolutionCd + ".gpkg")) {
                    return true;
                }
            }
            return false;
        }

        private String getResolutionText(Raster item) {
            // Formats the base resolution with its double and quadruple into one string resource.
            // Centimetres are used when the base is below 1, metres otherwise, each with at most
            // two decimals.
            DecimalFormat df = new DecimalFormat("##.##");
            if (item.getResolution() < 1) {
                double resolutionInCm = item.getResolution() * 100;
                double resolutionHInCm = item.getResolution() * 100 * 2;
                double resolutionLInCm = (item.getResolution() * 100 * 4);
                return String.format(itemView.getContext().getString(R.string.sat_monitor_drone_file_resolution_cm), df.format(resolutionInCm), df.format(resolutionHInCm), df.format(resolutionLInCm));
            } else {
                double resolutionInM = item.getResolution();
                double resolutionHInM = item.getResolution() * 2;
                double resolutionLInM = (item.getResolution() * 4);
                return String.format(itemView.getContext().getString(R.string.sat_monitor_drone_file_resolution_m), df.format(resolutionInM), df.format(resolutionHInM), df.format(resolutionLInM));
            }
        }

    }

    /**
     * One callback per resolution button, each given the clicked view and the row's adapter
     * position.
     */
    public interface ItemButtonsClickListener {
        void onHighResolutionClick(View view, int position);

        void onMediumResolutionClick(View view, int position);

        void onLowResolutionClick(View view, int position);

    }
}
