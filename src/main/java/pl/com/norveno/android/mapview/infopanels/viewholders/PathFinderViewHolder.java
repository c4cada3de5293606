/*
 * Binds the five strings of a PathFinderModel to its panel row. The base class handles the title
 * and expansion, and setValueWithVisibility handles each value, so only non-blank values appear.
 * Views are looked up once in the constructor by resource id.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;
import pl.com.norveno.android.mapview.infopanels.models.PathFinderModel;

public class PathFinderViewHolder extends InfoViewHolder {

    public TextView dlugosc;
    public TextView dlugoscDrogiP;
    public TextView dlugoscDrogiL;
    public TextView dlugoscDrogiW;
    public TextView ograniczenia;

    public PathFinderViewHolder(View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        this.dlugosc = itemView.findViewById(R.id.list_item_dlugosc);
        this.dlugoscDrogiP = itemView.findViewById(R.id.list_item_dlugosc_drogi_p);
        this.dlugoscDrogiL = itemView.findViewById(R.id.list_item_dlugosc_drogi_l);
        this.dlugoscDrogiW = itemView.findViewById(R.id.list_item_dlugosc_drogi_w);
        this.ograniczenia = itemView.findViewById(R.id.list_item_ograniczenia);
    }

    @Override
    public void bind(InfoModel model) {
        super.bind(model);
        if (isExpanded) {
            // The order of the five calls does not matter because each touches only its own view;
            // for example, a null getDlugoscDrogiP hides dlugoscDrogiP while the other four still
            // show.
            PathFinderModel pathFinderModel = (PathFinderModel) model;
            setValueWithVisibility(dlugosc, pathFinderModel.getDlugosc());
            setValueWithVisibility(dlugoscDrogiL, pathFinderModel.getDlugoscDrogiL());
            setValueWithVisibility(dlugoscDrogiP, pathFinderModel.getDlugoscDrogiP());
            setValueWithVisibility(dlugoscDrogiW, pathFinderModel.getDlugoscDrogiW());
            setValueWithVisibility(ograniczenia, pathFinderModel.getOgraniczenia());
        }
    }

}
