/*
 * Caches the child views of one sketch list row, looked up once when the row view is created, so
 * binding only sets text and visibility. The same holder serves both row layouts. findViewById
 * returns null for an id the inflated layout lacks, so the adapter fills only the fields for the
 * row's sketch type. details and details2 are the two sections the adapter shows and hides
 * together.
 */
package pl.com.norveno.android.libs.forestinfo.sketches.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pl.com.norveno.android.libs.forestinfo.R;

public class SketchViewHolder extends RecyclerView.ViewHolder {

    public TextView addressForest;
    public TextView status;
    public TextView creationDate;
    public TextView year;
    public TextView author;

    /**
     * Type-specific detail fields: populateZ in the adapter sets the first five and populateO the
     * last four.
     */
    public TextView rebnia;
    public TextView rodzajCiec;
    public TextView pobMas;
    public TextView zadrzew;
    public TextView tsl;
    public TextView odnow;
    public TextView rokCiec;
    public TextView gleba;
    public TextView skladGat;

    public View details;
    public View details2;

    public String authorString;
    public String yearString;

    public SketchViewHolder(View itemView) {
        super(itemView);
        details = itemView.findViewById(R.id.list_item_sketch_details);
        details2 = itemView.findViewById(R.id.list_item_sketch_details2);
        addressForest = itemView.findViewById(R.id.list_item_sketch_address_forest);
        status = itemView.findViewById(R.id.list_item_sketch_status);
        creationDate = itemView.findViewById(R.id.list_item_sketch_create_date);
        year = itemView.findViewById(R.id.list_item_sketch_year);
        author = itemView.findViewById(R.id.list_item_sketch_author);
        rebnia = itemView.findViewById(R.id.list_item_sketch_o_rebnia);
        rodzajCiec = itemView.findViewById(R.id.list_item_sketch_o_rodzaj_ciec);
        pobMas = itemView.findViewById(R.id.list_item_sketch_o_pob_mas);
        zadrzew = itemView.findViewById(R.id.list_item_sketch_o_zadrzew);
        tsl = itemView.findViewById(R.id.list_item_sketch_author_o_tsl);
        odnow = itemView.findViewById(R.id.list_item_sketch_z_odnow);
        rokCiec = itemView.findViewById(R.id.list_item_sketch_z_rok_ciec);
        gleba = itemView.findViewById(R.id.list_item_sketch_z_gleba);
        skladGat = itemView.findViewById(R.id.list_item_sketch_author_z_sklad_gat);
        // Label texts are resolved once for each holder from the row view's context, not on each
        // bind.
        authorString = itemView.getContext().getString(R.string.sketch_author);
        yearString = itemView.getContext().getString(R.string.sketch_plan_year);
    }

}
