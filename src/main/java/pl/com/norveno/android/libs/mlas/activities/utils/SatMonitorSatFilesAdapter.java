/*
 * Lists satellite raster entries in a RecyclerView, one row each with description, creation date,
 * resolution, area code and RGB, CIR and NDVI buttons. setData supplies the rasters together with
 * an array of existing layer file names, and onBindViewHolder passes both to ViewHolder.bind. bind
 * fills the row and disables a button when a file named from the raster name and that type is
 * already in the array. Button clicks go to one shared ItemButtonsClickListener with the row
 * position.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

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

import pl.com.norveno.android.libs.mlas.R;

public class SatMonitorSatFilesAdapter extends RecyclerView.Adapter<SatMonitorSatFilesAdapter.ViewHolder> {

    /**
     * Starts as an empty list, so getItemCount returns 0 until the first setData call.
     */
    private List<Raster> data = new ArrayList<>();
    /**
     * Layer file names that bind compares against names built from each raster to decide which
     * buttons stay enabled.
     */
    private String[] layers;
    private final ItemButtonsClickListener itemClickListener;

    public SatMonitorSatFilesAdapter(ItemButtonsClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Replaces both the list and the layer names, then notifyDataSetChanged rebinds every visible
     * row, so button states are checked again against the new names.
     */
    public void setData(List<Raster> satFileItemsList, String[] layers) {
        data = satFileItemsList;
        this.layers = layers;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layers array is handed over at each bind, so holders reused after a setData call
        // check the new names.
        return ViewHolder.from(parent, itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Raster satFile = data.get(position);
        holder.bind(satFile, layers);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final ItemButtonsClickListener itemClickListener;

        private ViewHolder(@NonNull View itemView, ItemButtonsClickListener itemClickListener) {
            super(itemView);
            this.itemClickListener = itemClickListener;
        }

        /**
         * Inflates with attachToRoot false because the RecyclerView attaches the row itself.
         */
        public static ViewHolder from(@NonNull ViewGroup parent, ItemButtonsClickListener itemClickListener) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_sat_monitor_sat_file, parent, false);
            return new ViewHolder(view, itemClickListener);
        }

        public void bind(Raster satFileItem, String[] layers) {

            // Child views are looked up again on every bind rather than kept in the holder.
            TextView textViewDesc = itemView.findViewById(R.id.sat_monitor_desc);
            TextView textViewResolution = itemView.findViewById(R.id.sat_monitor_resolution);
            TextView textViewCreateDate = itemView.findViewById(R.id.sat_monitor_create_date);
            TextView textViewAreaCd = itemView.findViewById(R.id.sat_monitor_area_cd);
            ImageView imageViewSatImage =  itemView.findViewById(R.id.sat_monitor_ratser_type_image_view);

            imageViewSatImage.setImageDrawable(itemView.getContext().getDrawable(R.drawable.ic_satelite));

            Button rgbButton = itemView.findViewById(R.id.rgb_button);
            Button cirButton = itemView.findViewById(R.id.cir_button);
            Button ndvidButton = itemView.findViewById(R.id.ndiv_button);

            rgbButton.setEnabled(true);
            cirButton.setEnabled(true);
            ndvidButton.setEnabled(true);


            // Example: for a raster named "A" whose layer array holds "A_NDVI.gpkg", only the NDVI
            // button is disabled, and RGB and CIR stay enabled.
            rgbButton.setEnabled(!isRasterExist(layers, satFileItem, "RGB"));
            cirButton.setEnabled(!isRasterExist(layers, satFileItem, "CIR"));
            ndvidButton.setEnabled(!isRasterExist(layers, satFileItem, "NDVI"));

            textViewDesc.setText(satFileItem.getDesc());
            textViewCreateDate
                    .setText(String.format(itemView.getContext().getString(R.string.sat_monitor_file_create_date), satFileItem.getCreateDate()));
            textViewResolution.setText(getResolutionText(satFileItem));
            // A null or empty area code sets empty text, which also clears text left by the
            // previous item in a recycled holder.
            textViewAreaCd.setText(satFileItem.getAreaCd() != null && !satFileItem.getAreaCd().isEmpty()
                    ? satFileItem.getAreaCd() : "");

            // Each bind replaces the listeners set at the previous bind. The position is read when
            // the click happens, so it follows the current data; it can be NO_POSITION (-1) while
            // the item is being removed.
            rgbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null){
                        itemClickListener.onRGBClick(v, getAdapterPosition());
                    }
                }
            });

            cirButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null){
                        itemClickListener.onCIRClick(v, getAdapterPosition());
                    }
                }
            });

            ndvidButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null){
                        itemClickListener.onNDVIClick(v, getAdapterPosition());
                    }
                }
            });

        }

        /**
         * Builds the expected name from raster name and type, so "A" with "RGB" gives
         * "A_RGB.gpkg". The match is exact and case-sensitive, returns true at the first hit, and
         * returns false for an empty array.
         */
        private boolean isRasterExist(String[] layerNames, Raster satFileItem, String rasterType){
            for (String layerFilename: layerNames){
                String layerFN = satFileItem.getName() + "_" + rasterType +".gpkg";
                if(layerFilename.equals(layerFN)) return true;
            }
            return false;
        }

        // Resolutions below one metre are shown in centimetres
        private String getResolutionText(Raster satFileItem) {
            // "##.##" prints at most two decimals and drops trailing zeros. A resolution of 0.5
            // becomes 50 and shows as "50" in centimetres, while 2.5 shows as "2.5" in metres.
            DecimalFormat dformat = new DecimalFormat("##.##");
            if(satFileItem.getResolution() < 1){
                return String.format(itemView.getContext().getString(R.string.sat_monitor_sat_file_resolution_cm),
                        dformat.format(satFileItem.getResolution() * 100));
            }
            return String.format(itemView.getContext().getString(R.string.sat_monitor_sat_file_resolution_m),
                    dformat.format(satFileItem.getResolution()));
        }

    }
    /**
     * Each callback gets the clicked button and the row's adapter position, which the caller maps
     * back to the list it passed to setData.
     */
    public interface ItemButtonsClickListener{
        void onRGBClick(View view, int position);
        void onCIRClick(View view, int position);
        void onNDVIClick(View view, int position);
    }
}
