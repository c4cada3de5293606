package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Lists bonded Bluetooth devices plus those found by discovery, and stores the address the user
 * picks as the last rangefinder.
 */
public class RangefinderDialog extends AppCompatDialogFragment {


    private ProgressBar bSearchProgress;
    private TextView bSearchText;
    private ListView devicesListView;
    private BluetoothAdapter bluetoothAdapter;
    private List<BluetoothDevice> bluetoothDevices;
    private BluetoothDevicesAdapter bluetoothDevicesAdapter;

    private boolean receiverRegistered = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.rangefinder_settings, null);

        builder.setTitle(getString(R.string.layerMeasurementTool_settings_rangefinder));
        builder.setNeutralButton(R.string.close, null);

        devicesListView = view.findViewById(R.id.rangefinder_settings_bluetoothList);
        devicesListView.setOnItemClickListener(mDeviceClickListener);
        bSearchProgress = view.findViewById(R.id.rangefinder_settings_searchProgress);
        bSearchText = view.findViewById(R.id.rangefinder_settings_searchText);
        bluetoothDevices = new ArrayList<>();
        bluetoothDevicesAdapter = new BluetoothDevicesAdapter(bluetoothDevices);
        bluetoothDevicesAdapter.setSelectedAddress(getAddressFromPrefs());
        devicesListView.setAdapter(bluetoothDevicesAdapter);

        // Called before the dialog exists, so the receiver is registered on the activity here and
        // must be released in onStop.
        startBluetoothSearch();

        builder.setView(view);
        AlertDialog ad = builder.create();
        ad.setCanceledOnTouchOutside(true);
        return ad;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Discovery runs on the shared adapter and keeps going after the dialog is gone unless it
        // is cancelled.
        if(bluetoothAdapter != null)
            bluetoothAdapter.cancelDiscovery();
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(bluetoothAdapter != null)
            bluetoothAdapter.cancelDiscovery();
        super.onDismiss(dialog);
    }

    @Override
    public void onStop() {
        // The flag keeps a second onStop, or one with no prior registration, from calling
        // unregisterReceiver, which throws for an unknown receiver.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(mReceiver);
            receiverRegistered = false;
        }
        super.onStop();
    }

    private void startBluetoothSearch(){
        setSearchingGui(true);
        // getDefaultAdapter returns null on devices without Bluetooth; the search is skipped then.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            setSearchingGui(false);
            return;
        }
        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

// Register the BroadcastReceiver (unregistered in onStop)
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver is registered twice, once per action, and a single unregisterReceiver
        // removes both.
        getActivity().registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(mReceiver, filter);
        receiverRegistered = true;
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                addItemToAdapter(device);
            }
        }

        doDiscovery();

    }

    private void addAddressToPrefs(String address) {
        AppProperties.getInstance().setMeasurementToolLastRangeFinderAddress(address);
    }

    private String getAddressFromPrefs(){
        return AppProperties.getInstance().getmeasurementToolLastRangeFinderAddress();
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Cancel discovery because it's costly and we're about to connect
            bluetoothAdapter.cancelDiscovery();

            // Read the device name and MAC address shown in the row
            TextView devName = view.findViewById(R.id.bluetooth_device_deviceName);
            TextView devAddress = view.findViewById(R.id.bluetooth_device_deviceAddress);
            // The address is read back from the row's text rather than from the list, so it
            // matches what the row shows.
            String info = devAddress.getText().toString();
            addAddressToPrefs(info);
            getDialog().dismiss();
            // The pick was already saved and the dialog dismissed above; the toast only confirms
            // the name.
            Toast.makeText(getActivity(), String.format(getString(R.string.picked_prefix, devName.getText().toString())), Toast.LENGTH_SHORT).show();
        }
    };


    private void setSearchingGui(boolean searching){
        if(searching){
            bSearchProgress.setVisibility(View.VISIBLE);
            bSearchText.setVisibility(View.VISIBLE);
        } else {
            bSearchProgress.setVisibility(View.GONE);
            bSearchText.setVisibility(View.GONE);
        }
    }

    private void doDiscovery() {
        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering()) {
            // A running scan has to be cancelled before startDiscovery can begin a fresh one.
            bluetoothAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        bluetoothAdapter.startDiscovery();
    }


    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices were already added from getBondedDevices, so adding them again
                // here would show them twice.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    // Device is already paired and listed from the bonded set
                } else {
                    addItemToAdapter(device);
                }

                // When discovery is finished, hide the searching indicator
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setSearchingGui(false);
            }
        }
    };


    /**
     * Adds are posted to the UI thread because the list backs the ListView adapter and may only
     * change there.
     */
    private void addItemToAdapter(final BluetoothDevice device){
        getActivity().runOnUiThread(new RunnableWithParam<BluetoothDevice>(device) {
            @Override
            public void run() {
                bluetoothDevices.add(getParam());
                bluetoothDevicesAdapter.notifyDataSetChanged();
            }
        });

    }


    private class BluetoothDevicesAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<BluetoothDevice> bluetoothDevices;
        private Drawable originalBackground;
        private String selectedAddress;
        /**
         * Constructor
         *
         * @param bluetoothDevices The place to pull data from
         */
        public BluetoothDevicesAdapter(List<BluetoothDevice> bluetoothDevices) {
            this.bluetoothDevices = bluetoothDevices;
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setSelectedAddress(String adress){
            this.selectedAddress = adress;
        }

        /**
         * The number of items in the list is determined by the number of devices
         * in the list.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return bluetoothDevices.size();
        }

        /**
         * Returns the device shown in the given row.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return bluetoothDevices.get(position);
        }

        /**
         * Items have no stable ids; always returns 0.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            // Every row reports id 0, so the click listener cannot use the id to tell rows apart.
            return 0;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.bluetooth_device_row2, null);

                // Only the first inflated row records this background; recycled rows restore it
                // when they stop being the selected address.
                originalBackground = convertView.getBackground();
                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder.deviceNameText = convertView.findViewById(R.id.bluetooth_device_deviceName);
                holder.deviceAddressText = convertView.findViewById(R.id.bluetooth_device_deviceAddress);

                // Bind the data
              holder.deviceNameText.setText(bluetoothDevices.get(position).getName());
              holder.deviceAddressText.setText(bluetoothDevices.get(position).getAddress());

              // On a fresh row only the selected case needs setting, since a new view already has
              // the layout's default background.
              if(bluetoothDevices.get(position).getAddress().equals(selectedAddress))
                  convertView.setBackground(getResources().getDrawable(R.drawable.selected_background_colordrawable));

                // Set a tag so the holder can be retrieved when the view is reused.
                convertView.setTag(holder);
            } else {
                // The ViewHolder already exists, thus there is no need to re-inflate
                // the views. We only need to update the views data. The ViewHolder allows
                // us to avoid re-doing findViewById().
                holder = (ViewHolder) convertView.getTag();
                holder.deviceNameText.setText(bluetoothDevices.get(position).getName());
                holder.deviceAddressText.setText(bluetoothDevices.get(position).getAddress());
                if(bluetoothDevices.get(position).getAddress().equals(selectedAddress))
                    convertView.setBackground(getResources().getDrawable(R.drawable.selected_background_colordrawable));
                else
                    convertView.setBackground(originalBackground);

            }

            return convertView;
        }

    }

    public static class ViewHolder {
        public TextView      deviceNameText;
        public TextView      deviceAddressText;
    }
}
