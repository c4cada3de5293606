/*
 * Dialog fragment that lists bonded and newly discovered Bluetooth devices, optionally filtered by
 * a name pattern, and stores the tapped device's address and name in GpsProperties. onCreateDialog
 * builds the list. When the dialog shows, Bluetooth is checked: the search starts, or a warning
 * dialog appears whose closing calls onDismissConfigDialog to retry or close. Found devices arrive
 * through a broadcast receiver that is registered when the search starts and unregistered in
 * onStop. Cancel and dismiss both stop discovery, and dismiss also notifies any feedback listener.
 */
package pl.com.norveno.android.libs.gps.dialogs;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;

public class GpsComponentConfigDialogBlue extends
		AppCompatDialogFragment implements GpsComponentConfigDialogFeedback {
	
	/**
	 * Key, in both fragment arguments and saved state, for a regular expression matched against
	 * trimmed device names; null means every device is listed.
	 */
	public final static String NAME_FILTER_KEY ="nameFilterKey";
    /**
     * Lets onStop unregister only after a registration, since unregistering a receiver that is not
     * registered throws.
     */
    private boolean receiverRegistered = false;
    private ListView listOfBluetoothDevices;
    /**
     * The same list object is passed to the adapter, so items added here show once
     * notifyDataSetChanged is called.
     */
    private List<BluetoothDevice> bluetoothDevices;
    private BluetoothDevicesAdapter bluetoothDevicesAdapter;
    private BluetoothAdapter bluetoothAdapter;
    private String nameFilter = null;
    private GpsComponentConfigDialogFeedback feedback;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.bluetooth_device_browser, null);
        
        bluetoothSearchProgress = view.findViewById(R.id.gps_settings_searchProgress);
        bluetoothSearchText = view.findViewById(R.id.gps_settings_searchText);
      
        // Saved state takes priority over fragment arguments; with neither, the filter stays null.
        if(savedInstanceState!=null && savedInstanceState.containsKey(NAME_FILTER_KEY)) {
        	nameFilter = savedInstanceState.getString(NAME_FILTER_KEY, null);
        } else if(getArguments()!=null) {
        	nameFilter = getArguments().getString(NAME_FILTER_KEY, null);
        }
        
        listOfBluetoothDevices = view.findViewById(R.id.gps_settings_bluetoothDiscoverList);
        listOfBluetoothDevices.setOnItemClickListener(mDeviceClickListener);
        bluetoothDevices = new ArrayList<BluetoothDevice>();
        bluetoothDevicesAdapter = new BluetoothDevicesAdapter(bluetoothDevices);
        // Marks the previously picked device by the address stored under the same preference key
        // that the click handler writes.
        bluetoothDevicesAdapter.setSelectedAddress(getBluetoothAddressFromPrefs());
        listOfBluetoothDevices.setAdapter(bluetoothDevicesAdapter);
        
        // The search starts only after checkIfEnabled finds an enabled default adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
        
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
        	.setTitle(R.string.pick_bluetoothe_device)
        	.setView(view)
        	.setNeutralButton(R.string.cancel, null)
        	.create();
        
        // Bluetooth is checked each time the dialog appears; if it is off, the warning dialog
        // takes over and onDismissConfigDialog starts the search later.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				if(checkIfEnabled())
					startBluetoothSearch();
			}
			
		});
        
        // Tapping outside cancels the dialog, which goes through onCancel and stops discovery.
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
    }
    
    /**
     * Optional listener told on dismissal; with none set, dismissal only closes the dialog.
     */
    public void setGpsComponentConfigDialogFeedback(GpsComponentConfigDialogFeedback configDialogFeedback) {
    	feedback = configDialogFeedback;
    }

    private void makeProgressVisible() {
        bluetoothSearchProgress.setVisibility(View.VISIBLE);
        bluetoothSearchText.setVisibility(View.VISIBLE);
    }

    private void setBluetoothAddresInPrefs(String newAddress) {
    	GpsProperties.getInstance().putPreference("gpsBluetoohtAddress", newAddress);
    }

    private void setBluetoothNameInPrefs(String name) {
    	GpsProperties.getInstance().putPreference("gpsBluetoohtName", name);
    }

    private String getBluetoothAddressFromPrefs() {
    	return GpsProperties.getInstance().getPreference("gpsBluetoohtAddress");
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Picking a device ends the scan before anything is stored.
            bluetoothAdapter.cancelDiscovery();

            // Name and address come from the tapped row's views, so the stored values are exactly
            // what the row showed.
            TextView deviceNameText = v.findViewById(R.id.bluetooth_device_deviceName);
            TextView deviceAddressText = v.findViewById(R.id.bluetooth_device_deviceAddress);

            setBluetoothAddresInPrefs(deviceAddressText.getText().toString());
            setBluetoothNameInPrefs(deviceNameText.getText().toString());
            // Dismissing runs onDismiss, which stops discovery and notifies feedback.
            getDialog().dismiss();
            Toast.makeText(
            		getActivity(),
                    String.format(
                            Locale.getDefault(),
                            getString(R.string.picked_prefix),
                            deviceNameText.getText().toString()),
                    Toast.LENGTH_SHORT).
                    show();
        }
    };

    /**
     * Draws one row per entry in bluetoothDevices and gives the row whose address equals the
     * stored address the selected background.
     */
    private class BluetoothDevicesAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<BluetoothDevice> bluetoothDevices;
        private String selectedAddress;
        private Drawable originalBackground;

        public BluetoothDevicesAdapter(List<BluetoothDevice> bluetoothDevices) {
            this.bluetoothDevices = bluetoothDevices;
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setSelectedAddress(String selectedAddress) {
            this.selectedAddress = selectedAddress;
        }

        @Override
        public int getCount() {
            return bluetoothDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return bluetoothDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener reads the row views, not ids.
            return 0;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.bluetooth_device_row2, parent, false);
                // Keeps a freshly inflated row's background so that recycled rows which lose the
                // selection can be reset to it; each new inflation overwrites it.
                originalBackground = convertView.getBackground();

                holder.deviceNameText = convertView.findViewById(R.id.bluetooth_device_deviceName);
                holder.deviceAddressText = convertView.findViewById(R.id.bluetooth_device_deviceAddress);
                holder.deviceNameText.setText(bluetoothDevices.get(position).getName());
                holder.deviceAddressText.setText(bluetoothDevices.get(position).getAddress());
                // A fresh view already has the default background, so only the selected case needs
                // setting.
                if (bluetoothDevices.get(position).getAddress().equals(selectedAddress)) {
                    convertView.setBackground(getResources().getDrawable(R.drawable.selected_background_colordrawable));
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.deviceNameText.setText(bluetoothDevices.get(position).getName());
                holder.deviceAddressText.setText(bluetoothDevices.get(position).getAddress());
                if (bluetoothDevices.get(position).getAddress().equals(selectedAddress)) {
                    convertView.setBackground(getResources().getDrawable(R.drawable.selected_background_colordrawable));
                } else {
                    convertView.setBackground(originalBackground);
                }
            }
            return convertView;
        }
    }

    private ProgressBar bluetoothSearchProgress;
    private TextView bluetoothSearchText;

    public static class ViewHolder {
        public TextView deviceNameText;
        public TextView deviceAddressText;
    }
    
    /**
     * Registers the receiver for found and finished broadcasts, adds the bonded devices that pass
     * the filter, then starts discovery.
     */
    private void startBluetoothSearch() {
    	makeProgressVisible();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        getActivity().registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(mReceiver, filter);
        receiverRegistered = true;
        // Bonded devices are added only here, because the receiver skips bonded ones.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
            	// With a filter set, a null name fails. matches needs the whole trimmed name to
            	// fit the pattern, e.g. "GPS.*" accepts "GPS 10 " but not "My GPS".
            	if(nameFilter == null
            			|| (device.getName() != null && device.getName().trim().matches(nameFilter))) {
            		bluetoothDevices.add(device);
                	bluetoothDevicesAdapter.notifyDataSetChanged();
            	}
            }
        }

        doDiscovery();
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
    	cancelDiscovery();
    	super.onCancel(dialog);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
		// Cancelling a dialog also dismisses it, so both handlers can call this; cancelDiscovery
		// acts only while a scan is running.
		cancelDiscovery();
		if(feedback!=null)
			feedback.onDismissConfigDialog();
    	super.onDismiss(dialog);
    }

	private void cancelDiscovery() {
		// getDefaultAdapter returns null on hardware without Bluetooth, hence the null check.
		if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
    		bluetoothAdapter.cancelDiscovery();
    	}
	}

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    			// Bonded devices were already listed from getBondedDevices, so only unbonded finds
    			// are added here.
    			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
    				if(nameFilter == null) {
                        bluetoothDevices.add(device);
                        bluetoothDevicesAdapter.notifyDataSetChanged();
                    } else if(device.getName() != null && device.getName().trim().matches(nameFilter)) {
                    	bluetoothDevices.add(device);
                        bluetoothDevicesAdapter.notifyDataSetChanged();
                    }
    			}
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The end of a scan only hides the progress views; the list stays as it is.
                bluetoothSearchProgress.setVisibility(View.GONE);
                bluetoothSearchText.setVisibility(View.GONE);
            }
        }
    };

	@Override
	public void onStop() {
		// The flag prevents unregistering when no search was started, or unregistering twice.
		if(receiverRegistered) {
            getActivity().unregisterReceiver(mReceiver);
            receiverRegistered = false;
        }
		super.onStop();
	}
	
	private void doDiscovery() {
		// Cancels any running scan first so that startDiscovery begins a fresh one.
		cancelDiscovery();
		bluetoothAdapter.startDiscovery();
	}
	
	private boolean isBluetoothAvailable() {
    	BluetoothAdapter bluetoth = BluetoothAdapter.getDefaultAdapter();
    	// Both a missing adapter and a present but disabled one count as unavailable.
    	return bluetoth != null && bluetoth.isEnabled();
    }
	
	private boolean checkIfEnabled() {
    	if(!isBluetoothAvailable()) {
    		showNoBluetoothDialog();
    		return false;
    	}
    	
    	return true;
    }

    /**
     * Removes any warning already under the same tag so only one shows. This fragment is its
     * feedback target, so closing the warning calls onDismissConfigDialog.
     */
    private void showNoBluetoothDialog() {
		GpsWarningDialogs dialog = new GpsWarningDialogs();
		dialog.setDialogType(GpsWarningDialogs.WarningType.DISABLED_BLUETOOTH);
		dialog.setDialogFeedback(this);
		
		FragmentManager manager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		Fragment prevDialog = manager.findFragmentByTag(GpsWarningDialogs.TAG);
		if(prevDialog != null)
			transaction.remove(prevDialog);
		
		transaction.add(dialog, GpsWarningDialogs.TAG);
		// Lets the transaction run even after state has been saved, at the cost of the warning not
		// being restored.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onDismissConfigDialog() {
		// Runs when the warning closes: the search starts if Bluetooth is now enabled, otherwise
		// this dialog closes as well.
		if(isBluetoothAvailable())
			startBluetoothSearch();
		else
			dismissAllowingStateLoss();
	}

}
