/*
 * Array adapter that shows NTrip services as rows with code, name, GNSS text and distance from a
 * given location, and highlights the row whose code matches the selected one. It keeps an
 * unfiltered copy of the last collection passed to addAll. filter rebuilds the visible items from
 * that copy by matching text against the start of the code or name, ignoring case.
 */
package pl.com.norveno.android.libs.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;

public class ServiceListAdapter extends ArrayAdapter<NTripService> {

    /**
     * Above this distance in metres the distance is shown in kilometres.
     */
    private static final int KM_DISPLAY_THRESHOLD_IN_M = 1500;
    private static final int METRES_IN_KM = 1000;
    private static final int RESOURCE_ID = R.layout.list_item_service;
    /**
     * Full list from the last addAll. filter reads it but never replaces it, because filter adds
     * through super.addAll.
     */
    private List<NTripService> baseList;
    private final String selectedServiceCode;
    private final LatLng lastLocation;
    private final LayoutInflater inflater;


    public ServiceListAdapter(final Context context, final LatLng lastLocation, final String selectedServiceCode) {
        super(context, RESOURCE_ID);
        this.inflater = LayoutInflater.from(context);
        this.selectedServiceCode = selectedServiceCode;
        this.lastLocation = lastLocation;
        this.baseList = new ArrayList<>();
    }

    @Override
    @SuppressWarnings("deprecation")
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Child views are found once for each inflated row and kept in the tag, so recycled rows
        // skip the lookups.
        if (convertView == null) {
            convertView = inflater.inflate(RESOURCE_ID, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.serviceCode = convertView.findViewById(R.id.service_code);
            viewHolder.serviceName = convertView.findViewById(R.id.service_name);
            viewHolder.serviceGnss = convertView.findViewById(R.id.service_gnss);
            viewHolder.serviceDistance = convertView.findViewById(R.id.service_distance);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final NTripService service = getItem(position);

        viewHolder.serviceCode.setText(service.getCode());
        viewHolder.serviceName.setText(service.getName());
        viewHolder.serviceGnss.setText(service.getGnss());

        // Distance is shown only when a location was given and the service reports a valid
        // position. Otherwise the view is hidden, so a recycled row does not keep an old value.
        if (lastLocation != null && service.isPositionValid()) {
            viewHolder.serviceDistance.setVisibility(View.VISIBLE);
            final LatLng stationPosition = new LatLng(service.getPositionLat(), service.getPositionLong());
            double distance = SphericalUtil.computeDistanceBetween(lastLocation, stationPosition);

            // Up to 1500 m the distance is shown in whole metres, truncated: 1499.8 becomes 1499m
            // and 1500 stays 1500m. Above that it is shown in kilometres with one decimal: 2380
            // gives 2.4km.
            if (distance > KM_DISPLAY_THRESHOLD_IN_M) {
                distance /= METRES_IN_KM;
                viewHolder.serviceDistance.setText(String.format("%.1f", distance) + "km");
            } else {
                viewHolder.serviceDistance.setText(String.valueOf((int) distance) + "m");
            }
        } else {
            viewHolder.serviceDistance.setVisibility(View.GONE);
        }

        // Null clears the background, which is needed because a recycled row may still carry the
        // highlight of another service. A null selected code never matches.
        final Drawable background = service.getCode().equals(selectedServiceCode)
                ? getContext().getResources().getDrawable(R.drawable.selected_background_colordrawable)
                : null;

        convertView.setBackground(background);

        return convertView;
    }

    @Override
    public void addAll(Collection<? extends NTripService> collection) {
        super.addAll(collection);
        // Copy kept as the source for filter.
        baseList = new ArrayList<>(collection);
    }

    public void filter(final String text) {
        // The visible items are cleared and refilled; empty or null text restores the whole base
        // list.
        clear();
        if (TextUtils.isEmpty(text)) {
            super.addAll(baseList);
        } else {
            final String lowerText = text.toLowerCase();
            final List<NTripService> filterList = new ArrayList<>();
            for (NTripService service : baseList) {
                // An item matches when its code or name starts with the text, ignoring case: ab
                // keeps code ABX and name Abbey, but not Cab.
                if (service.getCode().toLowerCase().startsWith(lowerText)
                        || service.getName().toLowerCase().startsWith(lowerText)) {
                    filterList.add(service);
                }
            }
            super.addAll(filterList);
        }
    }

    private static class ViewHolder {
        public TextView serviceCode;
        public TextView serviceName;
        public TextView serviceGnss;
        public TextView serviceDistance;
    }
}
