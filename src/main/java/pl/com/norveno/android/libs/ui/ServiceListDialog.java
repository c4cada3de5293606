/*
 * Dialog that lists the NTrip services supplied by its host activity, sorted by distance from the
 * device's last known location and filterable by text, and reports the tapped service back. The
 * host must implement ServiceListDelegate, which onAttach enforces. onCreateView asks the delegate
 * for the selected service and for the list, builds the adapter, and hands the list to a
 * background task whose sorted result fills the adapter on the UI thread. Typing in the filter
 * field narrows the adapter. A tap passes the item to serviceSelected and closes the dialog.
 */
package pl.com.norveno.android.libs.ui;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;

public class ServiceListDialog extends AppCompatDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Contract the host activity fulfils: it supplies the services and the current selection and
     * receives the new choice.
     */
    public interface ServiceListDelegate {
        List<NTripService> getServicesList();

        void serviceSelected(NTripService service);

        NTripService getSelectedService();
    }

    /**
     * Orders services nearest first, off the UI thread. The result keeps the input order when
     * there is no location or when any service lacks a valid position.
     */
    private static class SortServicesByDistanceTask extends AsyncTask<List<NTripService>, Void, List<NTripService>> {

        private final ServiceListAdapter listAdapter;
        private final LatLng lastKnownLocation;

        public SortServicesByDistanceTask(final LatLng lastKnownLocation,
                                          final ServiceListAdapter listAdapter) {
            this.lastKnownLocation = lastKnownLocation;
            this.listAdapter = listAdapter;
        }

        @Override
        protected void onPostExecute(List<NTripService> sortedServices) {
            // Runs on the UI thread. The adapter's addAll also stores the list as the base for
            // later filtering.
            listAdapter.addAll(sortedServices);
        }

        @Override
        protected List<NTripService> doInBackground(List<NTripService>... services) {
            // Only the first argument is read, and execute is called with exactly one list.
            final List<NTripService> serviceList = services[0];
            final List<ServiceWithDistance> serviceWithDistanceList;

            // Without a location the input list is returned as it came.
            if (lastKnownLocation != null) {
                serviceWithDistanceList = new ArrayList<>(serviceList.size());
                for (NTripService service : serviceList) {
                    if (service.isPositionValid()) {
                        final LatLng stationPosition = new LatLng(service.getPositionLat(), service.getPositionLong());
                        final double distance = SphericalUtil.computeDistanceBetween(lastKnownLocation, stationPosition);

                        serviceWithDistanceList.add(new ServiceWithDistance(service, distance));
                    } else {
                        // Without a position for every service the list is left unsorted
                        return serviceList;
                    }
                }

                // Collections.sort is stable, so services at equal distance keep their input
                // order.
                Collections.sort(serviceWithDistanceList, new ServiceWithDistanceComparator());

                final List<NTripService> sortedList = new ArrayList<>(serviceList.size());
                for (ServiceWithDistance service : serviceWithDistanceList) {
                    sortedList.add(service.service);
                }
                return sortedList;
            }

            return serviceList;
        }

        private static class ServiceWithDistance {
            private final NTripService service;
            private final double distance;

            public ServiceWithDistance(NTripService service, double distance) {
                this.service = service;
                this.distance = distance;
            }
        }

        /**
         * Sorts by ascending distance: 120 m comes before 900 m, and equal distances compare as 0.
         */
        private static class ServiceWithDistanceComparator implements Comparator<ServiceWithDistance> {
            @Override
            public int compare(final ServiceWithDistance first,
                               final ServiceWithDistance second) {
                if (first.distance < second.distance) {
                    return -1;
                } else {
                    return first.distance == second.distance ? 0 : 1;
                }
            }
        }
    }

    private ServiceListAdapter listAdapter;
    private ServiceListDelegate delegate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at once when the host cannot supply services, since the whole dialog depends on
        // it.
        if (activity instanceof ServiceListDelegate) {
            delegate = (ServiceListDelegate) activity;
        } else {
            throw new IllegalStateException("ServiceListDialog must be attached to an instance of " +
                    ServiceListDelegate.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that later calls do nothing after detach; each use checks it for null.
        delegate = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(R.string.select_ntrip_service);
        // Resize mode lets the list shrink when the keyboard opens for the filter field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final View view = inflater.inflate(R.layout.dialog_service_list, container, false);

        final ListView listView = view.findViewById(R.id.service_list);

        final LatLng lastKnownLocation = getLastKnownLocation();

        final String selectedServiceCode;

        // The code of the selected service, or null, decides which row the adapter highlights.
        if (delegate != null) {
            final NTripService selectedService = delegate.getSelectedService();
            selectedServiceCode = selectedService == null ? null : selectedService.getCode();
        } else {
            selectedServiceCode = null;
        }

        listAdapter = new ServiceListAdapter(getActivity(), lastKnownLocation, selectedServiceCode);

        // The adapter starts empty and is filled only when the sort task finishes, so filtering
        // before then works on an empty base list.
        if (delegate != null) {
            final List<NTripService> services = delegate.getServicesList();
            final AsyncTask<List<NTripService>, Void, List<NTripService>> sortTask = new SortServicesByDistanceTask(lastKnownLocation, listAdapter);
            sortTask.execute(services);
        }

        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(this);

        final EditText filterInput = view.findViewById(R.id.filter_input);

        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every change, including clearing the field, which restores the
                // full list.
                listAdapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        filterInput.addTextChangedListener(textWatcher);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (delegate != null) {
            // The position refers to the items currently shown after filtering, so getItem returns
            // the row that was tapped.
            final NTripService service = listAdapter.getItem(position);
            delegate.serviceSelected(service);
            dismiss();
        }
    }

    /**
     * Asks for the best enabled provider with unconstrained criteria and reads its cached fix; no
     * new fix is requested. Returns null when there is no location service, no enabled provider or
     * no cached fix.
     */
    private LatLng getLastKnownLocation() {
        final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        final Criteria criteria = new Criteria();
        Location location = null;

        if (locationManager != null) {
            final String provider = locationManager.getBestProvider(criteria, true);
            if (!TextUtils.isEmpty(provider)) {
                location = locationManager.getLastKnownLocation(provider);
            }
        }

        return location != null ? new LatLng(location.getLatitude(),
                location.getLongitude()) : null;
    }

    private LatLng getLastKnownLocationFromGpsComponent() {
        return null;
    }
}
