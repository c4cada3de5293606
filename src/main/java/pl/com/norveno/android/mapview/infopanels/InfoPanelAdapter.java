/*
 * Keeps the info panel models in a list ordered by model type and shows them in a RecyclerView,
 * one row per model. The model type does double duty: it sorts the list, it is returned as the
 * view type, and it picks the layout and holder class at creation and the cast at binding, so each
 * type must map to the same holder in both switches. addItem, updateItem and removeItem each
 * change the list, re-sort it and redraw every row with notifyDataSetChanged. The adapter passes
 * itself to each holder as the change listener, so a holder can ask for a full redraw.
 */
package pl.com.norveno.android.mapview.infopanels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.CoordsMapInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.CoordsWgsInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.GoToInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.GpsAveragingModel;
import pl.com.norveno.android.mapview.infopanels.models.GpsFixInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;
import pl.com.norveno.android.mapview.infopanels.models.MeasureInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.PathFinderModel;
import pl.com.norveno.android.mapview.infopanels.models.RoadInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.SurveyInfoModel;
import pl.com.norveno.android.mapview.infopanels.viewholders.CoordsMapInfoViewHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.CoordsWgsInfoViewHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.GoToViewHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.GpsAveragingInfoViewHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.GpsFixInfoHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.MeasurementInfoViewHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.PathFinderViewHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.RoadInfoViewHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.SurveyInfoHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.ViewHolderChangeListener;

public class InfoPanelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ViewHolderChangeListener {

    /**
     * Kept sorted by ascending model type after every change; addItem allows several models of one
     * type, and since the sort is stable they keep the order in which they were added.
     */
    private List<InfoModel> items;
    /**
     * Used only to get a LayoutInflater for new rows.
     */
    private Context context;

    @Override
    public void onViewHolderChange(int position) {
        // The position is ignored: any holder change redraws every row, not just the one at that
        // position.
        notifyDataSetChanged();
    }

    public InfoPanelAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    public void addItem(InfoModel model) {
        items.add(model);
        // Ascending by type: comparing a type-3 model with a type-1 model gives 3 - 1 = 2, so the
        // type-1 model is placed first. Re-sorting after each add keeps positions in step with
        // getItemViewType.
        Collections.sort(items, new Comparator<InfoModel>() {
            @Override
            public int compare(InfoModel infoModel, InfoModel infoModel1) {
                return infoModel.getModelType() - infoModel1.getModelType();
            }
        });

        notifyDataSetChanged();
    }

    public void updateItem(InfoModel item) {
        // Matches by model type, not by identity, so the new model replaces the first stored model
        // of the same type; if none matches, nothing is added and the list is only re-sorted.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getModelType() == item.getModelType()) {
                items.remove(i);
                // Appending puts the model at the end, and the sort below moves it back to its
                // type's place.
                items.add(item);
                break;
            }
        }
        Collections.sort(items, new Comparator<InfoModel>() {
            @Override
            public int compare(InfoModel infoModel, InfoModel infoModel1) {
                return infoModel.getModelType() - infoModel1.getModelType();
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View v;
        switch (type) {
            case GpsFixInfoModel.TYPE_GPS_FIX: {
                v = inflate(R.layout.list_item_info_gps_fix, viewGroup);
                return new GpsFixInfoHolder(v, this);
            }

            case GoToInfoModel.TYPE_GOTO: {
                v = inflate(R.layout.list_item_info_goto, viewGroup);
                return new GoToViewHolder(v, this);
            }

            case MeasureInfoModel.TYPE_MEASURE: {
                v = inflate(R.layout.list_item_info_measurement, viewGroup);
                return new MeasurementInfoViewHolder(v, this);
            }

            case CoordsMapInfoModel.TYPE_COORDS_MAP: {
                v = inflate(R.layout.list_item_info_coords_map, viewGroup);
                return new CoordsMapInfoViewHolder(v, this);
            }
            case CoordsWgsInfoModel.TYPE_COORDS_WGS:{
                v = inflate(R.layout.list_item_info_coords_wgs, viewGroup);
                return new CoordsWgsInfoViewHolder(v, this);
            }
            case SurveyInfoModel.TYPE_SURVEY: {
                v = inflate(R.layout.list_item_info_survey, viewGroup);
                return new SurveyInfoHolder(v, this);
            }
            case GpsAveragingModel.TYPE_GPS_AVERAGING: {
                v = inflate(R.layout.list_item_info_gps_averaging, viewGroup);
                return new GpsAveragingInfoViewHolder(v, this);
            }
            case RoadInfoModel.TYPE_ROAD_INFO: {
                v = inflate(R.layout.list_item_info_road, viewGroup);
                return new RoadInfoViewHolder(v, this);
            }
            case PathFinderModel.TYPE_PATH_FINDER: {
                v = inflate(R.layout.list_item_path_finder, viewGroup);
                return new PathFinderViewHolder(v, this);
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the same type as onCreateViewHolder, so the cast matches the holder class
        // created for that type.
        switch (getItemViewType(position)) {
            case GpsFixInfoModel.TYPE_GPS_FIX:
                ((GpsFixInfoHolder) holder).bind(items.get(position));
                break;
            case GoToInfoModel.TYPE_GOTO:
                ((GoToViewHolder) holder).bind(items.get(position));
                break;
            case MeasureInfoModel.TYPE_MEASURE:
                ((MeasurementInfoViewHolder) holder).bind(items.get(position));
                break;
            case CoordsMapInfoModel.TYPE_COORDS_MAP:
                ((CoordsMapInfoViewHolder) holder).bind(items.get(position));
                break;
            case CoordsWgsInfoModel.TYPE_COORDS_WGS:
                ((CoordsWgsInfoViewHolder) holder).bind(items.get(position));
                break;
            case SurveyInfoModel.TYPE_SURVEY:
                ((SurveyInfoHolder) holder).bind(items.get(position));
                break;
            case GpsAveragingModel.TYPE_GPS_AVERAGING:
                ((GpsAveragingInfoViewHolder) holder).bind(items.get(position));
                break;
            case RoadInfoModel.TYPE_ROAD_INFO:
                ((RoadInfoViewHolder) holder).bind(items.get(position));
                break;
            case PathFinderModel.TYPE_PATH_FINDER:
                ((PathFinderViewHolder) holder).bind(items.get(position));
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The model type serves as the view type, so RecyclerView reuses a holder only for rows of
        // the same type.
        return items.get(position).getModelType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected View inflate(int layout, ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // lets the layout's params be resolved against it.
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    public void removeItem(InfoModel item) {
        // Like updateItem, matches on model type only, so any model with the same type removes the
        // first stored one, and an unmatched type removes nothing.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getModelType() == item.getModelType()) {
                items.remove(i);
                break;
            }
        }

        Collections.sort(items, new Comparator<InfoModel>() {
            @Override
            public int compare(InfoModel infoModel, InfoModel infoModel1) {
                return infoModel.getModelType() - infoModel1.getModelType();
            }
        });

        // A full redraw, since every row after the removed one shifts up by one position.
        notifyDataSetChanged();
    }
}
