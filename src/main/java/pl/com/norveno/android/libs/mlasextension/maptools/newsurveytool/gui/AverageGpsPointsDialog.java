/*
 * Asks whether to insert a point from the collected measurements and reports the answer as a local
 * broadcast with the action "mapView:averageGpsPoints". Yes sends the extra set to true, No sends
 * it set to false, and BACK sends the same action with no extra at all. The receiver therefore
 * gets exactly one broadcast per dialog and must check whether the extra is present to tell BACK
 * apart from No.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Create dialog to confirm putting averaged GPS points to a survey geometry.
 */
public class AverageGpsPointsDialog extends AppCompatDialogFragment implements DialogInterface.OnKeyListener {

    /**
     * Key of the boolean answer extra; the BACK broadcast omits it, so reading it with a default
     * value makes BACK look like whatever that default is.
     */
    public final static String AVERAGED_GPS_POINTS_KEY = "averagedGpsPointsKey";

    public interface AveragingGpsFeedback {
        /**
         * Called when dialog is closed.
         *
         * @param put true if user selected averaged point put to survey, false otherwise
         */
        void onAveragingGpsDialogResult(Boolean put);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage("Wstawić punkt z zebranych pomiarów?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent feedbackIntent = new Intent("mapView:averageGpsPoints");
                        feedbackIntent.putExtra(AVERAGED_GPS_POINTS_KEY, true);
                        // Sent through the MapComponent singleton's local broadcast manager, so
                        // only receivers registered in this process for the action get the answer.
                        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(feedbackIntent);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent feedbackIntent = new Intent("mapView:averageGpsPoints");
                        feedbackIntent.putExtra(AVERAGED_GPS_POINTS_KEY, false);
                        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(feedbackIntent);
                    }
                })
                .create();

        // With outside touches disabled the dialog can only close through a button or BACK, and
        // each of those paths broadcasts.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(this);
        return dialog;
    }


    /**
     * On BACK, sends feedback without a result and dismisses the dialog.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes BACK so the default cancel does not also run; any other key
        // returns false and keeps its normal handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Intent feedbackIntent = new Intent("mapView:averageGpsPoints");
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(feedbackIntent);
            dialog.dismiss();
            return true;
        } else {

            return false;
        }
    }
}
