/*
 * Exposes RTK positioning as a GpsReader by delegating to one receiver component chosen from the
 * saved connection type. Each call to startReading, stopReading, isReading or isConfigured first
 * checks that preference. When the preference names a different receiver class, a fresh adapter is
 * installed, and in every branch except MOCK the old one is stopped first. setAppContext must be
 * called before any of these calls, because installing an adapter hands it the stored context and
 * throws otherwise. getState and getLastGpsPacketData never switch adapters and throw until one
 * has been installed.
 */
package pl.com.norveno.android.libs.rtk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;
import pl.com.norveno.android.libs.gps.service.GpsReaderMock;
import pl.com.norveno.android.libs.ui.RtkConfigActivity;

public class RtkGpsReader implements GpsReader {
    private GpsReaderAdapter rtkGpsComponentAdapter;
    private Context context;
    /**
     * Passed to RtkConfigActivity as the gpsConfigFragment extra; it is null when the no-argument
     * constructor is used.
     */
    private String gpsConfigFragment;

    public RtkGpsReader(){
        this(null);
    }

    public RtkGpsReader(String gpsConfigFragment){
        this.gpsConfigFragment = gpsConfigFragment;
    }

    /**
     * Needs a context, so setAppContext has to come first; the new adapter receives that context
     * before use.
     */
    public void setRtkGpsComponentAdapter(GpsReaderAdapter rtkGpsComponentAdapter) {
        this.rtkGpsComponentAdapter = rtkGpsComponentAdapter;
        if (context != null) {
            rtkGpsComponentAdapter.setAppContext(context);
        } else {
            throw new IllegalStateException("Uninitialised context");
        }
    }

    @Override
    public int getNameResId() {
        return R.string.rtk_component_name;
    }

    /**
     * Each branch fires only when the current adapter is not of the class for the preferred type,
     * so repeated calls keep the same adapter and its running connection.
     */
    private GpsReaderAdapter getGpsComponentAdapter() {
        RtkConstants.GpsConnection current = RtkHelper.getCurrentGpsType();

        if (RtkConstants.GpsConnection.BLUETOOTH.equals(current) && !(rtkGpsComponentAdapter instanceof RtkBluetoothGpsComponent)) {
            if (rtkGpsComponentAdapter != null) {
                rtkGpsComponentAdapter.stopReading();
            }
            setRtkGpsComponentAdapter(new RtkBluetoothGpsComponent());
        } else if (RtkConstants.GpsConnection.USB.equals(current) && !(rtkGpsComponentAdapter instanceof UbloxUsbGpsComponent)) {
            if (rtkGpsComponentAdapter != null) {
                rtkGpsComponentAdapter.stopReading();
            }
            setRtkGpsComponentAdapter(new UbloxUsbGpsComponent());
        } else if (RtkConstants.GpsConnection.MOCK.equals(current) && !(rtkGpsComponentAdapter instanceof GpsReaderMock)) {
            setRtkGpsComponentAdapter(new GpsReaderMock());
        } else if (RtkConstants.GpsConnection.P300.equals(current) && !(rtkGpsComponentAdapter instanceof RtkP300GpsComponent)) {
            // For the P300 type, two device models identified through Build.DEVICE get
            // RtkLT800GpsComponent, and all other devices get RtkP300GpsComponent.
            if ("LT800".equalsIgnoreCase(Build.DEVICE) || "LT800H".equalsIgnoreCase(Build.DEVICE)) {
                if (rtkGpsComponentAdapter != null) {
                    rtkGpsComponentAdapter.stopReading();
                }
                setRtkGpsComponentAdapter(new RtkLT800GpsComponent(context));
            } else {
                if (rtkGpsComponentAdapter != null) {
                    rtkGpsComponentAdapter.stopReading();
                }
                setRtkGpsComponentAdapter(new RtkP300GpsComponent(context));
            }
        } else if (RtkConstants.GpsConnection.i73.equals(current) && !(rtkGpsComponentAdapter instanceof RtkI73GpsComponent)) {
            if (rtkGpsComponentAdapter != null) {
                rtkGpsComponentAdapter.stopReading();
            }
            setRtkGpsComponentAdapter(new RtkI73GpsComponent());
        }
        // When no branch matched, the current adapter is returned unchanged, which can still be
        // null.
        return rtkGpsComponentAdapter;
    }

    @Override
    public void startReading() {
        getGpsComponentAdapter().startReading();
    }

    @Override
    public void stopReading() {
        getGpsComponentAdapter().stopReading();
    }

    @Override
    public GpsReadingStatus isReading() {
        return getGpsComponentAdapter().isReading();
    }

    @Override
    public void setAppContext(Context context) {
        this.context = context;
    }

    @Override
    public GpsComponentState getState() {
        if(rtkGpsComponentAdapter == null) {
            throw new IllegalStateException("RTK not configured");
        }
        return rtkGpsComponentAdapter.getState();
    }

    @Override
    public GpsPacketData getLastGpsPacketData() {
        if(rtkGpsComponentAdapter == null) {
            throw new IllegalStateException("RTK not configured");
        }
        return rtkGpsComponentAdapter.getLastGpsPacketData();
    }

    @Override
    public ConfigType getConfigType() {
        return ConfigType.CONFIG_ACTIVITY;
    }

    @Override
    public boolean isConfigured() {
        return getGpsComponentAdapter().isConfigured();
    }

    @Override
    public Intent getConfigActivityIntent(Context context) {
        Intent gpsConfigIntent = new Intent(context, RtkConfigActivity.class);
        gpsConfigIntent.putExtra("gpsConfigFragment", gpsConfigFragment);
        return gpsConfigIntent;
    }

    @Override
    public AppCompatDialogFragment getConfigDialog(Context context, GpsComponentConfigDialogFeedback rePairFeedback) {
        // No dialog is given because configuration goes through the activity named by
        // getConfigType.
        return null;
    }

    @Override
    public boolean isAdvancedGps() {
        // specify that this GPS Component allow to get GpsAdvancedPacketData from getLastGpsPacketData method
        return true;
    }

}
