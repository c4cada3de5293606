/*
 * Binds a road model's nine attributes into the text views of an info-panel list item. The
 * constructor looks up each view once by resource id. bind first delegates to the base holder,
 * then, only while the holder is expanded, casts the model to RoadInfoModel and passes each
 * getter's value with its matching view to setValueWithVisibility.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;
import pl.com.norveno.android.mapview.infopanels.models.RoadInfoModel;

public class RoadInfoViewHolder extends InfoViewHolder {

    public TextView wlasnosc;
    public TextView szer;
    public TextView nrDrogi;
    public TextView rodzaj;
    public TextView stan;
    public TextView material;
    public TextView ograniczenie;
    public TextView obinfr;
    public TextView urzadzBezp;

    /**
     * Each view is found once per holder, so repeated bind calls reuse the same views; an id
     * missing from the inflated layout leaves its field null.
     */
    public RoadInfoViewHolder(View itemView, ViewHolderChangeListener listener) {
        super(itemView, listener);
        wlasnosc = itemView.findViewById(R.id.list_item_road_wlasnosc);
        szer = itemView.findViewById(R.id.list_item_road_szer);
        nrDrogi = itemView.findViewById(R.id.list_item_road_nr_drogi);
        rodzaj = itemView.findViewById(R.id.list_item_road_rodzaj);
        stan = itemView.findViewById(R.id.list_item_road_stan);
        material = itemView.findViewById(R.id.list_item_road_material);
        ograniczenie = itemView.findViewById(R.id.list_item_road_ograniczenie);
        obinfr = itemView.findViewById(R.id.list_item_road_obinfr);
        urzadzBezp = itemView.findViewById(R.id.list_item_road_urzadz_bezp);
    }

    @Override
    public void bind(InfoModel infoModel) {
        // The base binding runs before the isExpanded check, so the check sees whatever state the
        // base binding leaves.
        super.bind(infoModel);

        // Collapsed holders skip the cast and all nine updates, so any InfoModel subtype binds
        // without error while collapsed.
        if(isExpanded) {
            // The cast throws ClassCastException if an expanded holder receives a model that is
            // not a RoadInfoModel.
            RoadInfoModel roadInfoModel = (RoadInfoModel)infoModel;

            setValueWithVisibility(wlasnosc, roadInfoModel.getWlasnosc());
            setValueWithVisibility(szer, roadInfoModel.getSzerokosc());
            setValueWithVisibility(nrDrogi, roadInfoModel.getNrDrogi());
            setValueWithVisibility(rodzaj, roadInfoModel.getRodzaj());
            setValueWithVisibility(stan, roadInfoModel.getStan());
            setValueWithVisibility(material, roadInfoModel.getMaterial());
            setValueWithVisibility(ograniczenie, roadInfoModel.getOgraniczenie());
            setValueWithVisibility(obinfr, roadInfoModel.getObiektInfra());
            setValueWithVisibility(urzadzBezp, roadInfoModel.getUrzadzBezp());
        }
    }

}
