/*
 * Builds a chain of alert dialogs for magnifier settings: a main menu opens either a single-choice
 * visibility-mode list or a magnification seek bar. Each sub-dialog, however it is dismissed,
 * reopens the main menu through a shared listener. Choices are written straight to the
 * AppProperties singleton, and magnifierChangedFlag records that something was saved, so a caller
 * can check isMagnifierChanged afterwards. The visibility mode is also cached in a field
 * initialised in the constructor, so the list can preselect it and ignore unchanged picks.
 */
package pl.com.norveno.android.mapview.views;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.math.BigDecimal;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MapViewMagnifierSettingsDialog {
    private static final String TAG = "MapViewMagnifierSettingsDialog";
    private final Context context;

    private AppProperties appProperties = null;
    /**
     * Only ever set to true; it stays set for the life of the object, even if a later choice
     * restores the old value.
     */
    private boolean magnifierChangedFlag = false;

    private MapViewMagnifier.Magnification magnification;
    private MapViewMagnifier.VisibilityMode visibilityMode;
    private MapViewMagnifier.Magnification[] magnificationValues = null;
    /**
     * Filled on the first visibility dialog and then reused, so list positions map to the same
     * modes each time.
     */
    private MapViewMagnifier.VisibilityMode[] visibilityModes = null;

    /**
     * Attached to both sub-dialogs; it fires on OK, Close, back and outside touch alike, so every
     * way out of a sub-dialog leads back to the main menu.
     */
    private DialogInterface.OnDismissListener subDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            showDialog(); // pokaz ponownie dialog glownego okna kontrolnego
        }
    };


    public MapViewMagnifierSettingsDialog(Context context) {
        this.context = context;

        // Settings are read once here, so the cached visibilityMode reflects the properties as
        // they were at construction.
        appProperties = AppProperties.getInstance();
        magnification = MapViewMagnifier.Magnification.valueOf(appProperties.getMagnifierMagnification());
        visibilityMode = MapViewMagnifier.VisibilityMode.valueOf(appProperties.getMagnifierVisibilityMode());
    }

    public boolean isMagnifierChanged() {
        return magnifierChangedFlag;
    }

    public void showDialog() {
        // glowne okno kontrolne magnifiera
        String[] items = {
                context.getString(R.string.mapviewmagnifiersettings_visibilitymode),
                context.getString(R.string.mapviewmagnifiersettings_magnification),
        };

        AlertDialog mainDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.mapviewmagnifiersettings_title)
                .setNeutralButton(R.string.close, null)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // Positions follow the order of items above: 0 opens visibility mode, 1
                        // opens magnification; any other position does nothing.
                        switch (position) {
                            case 0:
                                showVisibilityModeSettingsDialog();
                                break;
                            case 1:
                                showMagnificationSettingsDialog();
                                break;
                        }
                    }
                })
                .create();
        mainDialog.show();
    }

    private String getEnumNameFromResources(Enum<?> enumName) {

        String resName = "";
        try {
            // The label comes from a string resource for the constant when one exists, otherwise
            // from the constant's name.
            resName = ResourcesHelper.getStringForEnum(context, enumName);
            if (resName == null) { // brak definicji enuma w zasobach
                resName = enumName.name();
            }
        } catch (Exception ex) {
            Log.d(TAG,  ex.toString());
            // On a lookup failure a constant named X is shown as "X:0".
            resName = enumName.name() + ":0"; // nazwa enum'a z dopisanym ":0"
        }
        return resName;
    }

    private void showMagnificationSettingsDialog() {
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null parent because AlertDialog.setView attaches it later.
        RelativeLayout seekLayout = (RelativeLayout) li.inflate(R.layout.magnification_seek, null);

        final TextView magnificationValue = seekLayout.findViewById(R.id.magnificationValue);
        // Seek bar progress is the magnification minus one, so a stored value of 3 gives progress
        // 2 and the label "3.0" followed by the times suffix; setScale(1) always prints one
        // decimal place.
        magnificationValue.setText(new BigDecimal(appProperties.getMagnifierMagnification()).setScale(1,BigDecimal.ROUND_HALF_UP) + seekLayout.getResources().getString(R.string.mapviewmagnifier_magnification_times));
        final SeekBar seekBar = seekLayout.findViewById(R.id.magnificationSeek);
        seekBar.setProgress(appProperties.getMagnifierMagnification() - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Uses the same mapping: progress 0 shows 1.0 and progress 4 shows 5.0. The label
                // updates live, but nothing is saved until OK.
                BigDecimal magValue = new BigDecimal(progress+1).setScale(1, BigDecimal.ROUND_HALF_UP);
                magnificationValue.setText(magValue + seekBar.getResources().getString(R.string.mapviewmagnifier_magnification_times));
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.mapviewmagnifiersettings_magnification)
                .setNeutralButton(R.string.close, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // Saves progress+1 and sets the flag even if the value is unchanged; Close
                        // or an outside touch leaves the properties untouched.
                        appProperties.setMagnifierMagnification(seekBar.getProgress()+1);
                        magnifierChangedFlag = true;
                        // Dismissing fires subDialogDismissListener, which reopens the main menu.
                        dialog.dismiss();
                    }
                })
                .setView(seekLayout)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(subDialogDismissListener);
        dialog.show();

    }

    private void showVisibilityModeSettingsDialog() {
        if (visibilityModes == null) { // pobierz wszystkie wartości enuma z wyłączeniem deprecated
            visibilityModes = MapViewMagnifier.VisibilityMode.valuesNotDeprecated();
        }
        String menuItemList[] = new String[visibilityModes.length];
        // Stays -1 when the cached mode is not among the non-deprecated values, so the list opens
        // with nothing checked.
        int curMenuID = -1;

        // nazwy
        for (int i=0; i < visibilityModes.length; i++) {
            menuItemList[i] = getEnumNameFromResources(visibilityModes[i]);

            // zapamiętaj index menu
            if (visibilityModes[i] == visibilityMode) {
                curMenuID = i;
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.mapviewmagnifiersettings_visibilitymode)
                .setNeutralButton(R.string.close, null)
                .setSingleChoiceItems(menuItemList, curMenuID, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // Tapping the mode that is already selected does nothing and leaves the
                        // dialog open; only a different mode is saved, flagged and closes the
                        // dialog.
                        if (visibilityMode != visibilityModes[position]) { // tylko gdy coś zmieniono
                            // Updating the cached field first keeps the preselection correct the
                            // next time the list opens.
                            visibilityMode = visibilityModes[position];

                            appProperties.setMagnifierVisibilityMode(visibilityMode.mode);
                            magnifierChangedFlag = true;
                            dialog.dismiss();
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(subDialogDismissListener);
        dialog.show();
    }
}
