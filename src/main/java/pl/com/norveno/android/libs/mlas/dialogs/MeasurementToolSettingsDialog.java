/*
 * Drives the measurement tool settings as a chain of AlertDialogs built on a plain Context. The
 * context must be an AppCompatActivity for the encoding entry. showDialog reloads panels, units
 * and encoding from AppProperties and offers panels and units, plus encoding when the survey
 * encoding feature is ENABLED. Choices in the sub-dialogs only change fields; the dismiss
 * listeners write them back with saveValues and reopen the parent menu. Closing the panels dialog
 * returns to the main menu, and closing a unit dialog returns to the units menu. The encoding is
 * stored by MeasurementEncodingDialog, not by saveValues.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasurementToolSettingsDialog {
    
    public static final String TAG = MeasurementToolSettingsDialog.class.getSimpleName();

    public enum MeasurementFeedback {
        VIBRATE,
        SOUND
    }

    public enum InfoPanels {
        COORDINATES_IN_WGS,
        COORDINATES_IN_MAP;

        /**
         * Matches the exact constant name first. The legacy name COORDINATES_IN_PL, in any case,
         * resolves to COORDINATES_IN_MAP, and any other name, including null, throws
         * IllegalArgumentException.
         */
        public static InfoPanels findInfoPanelByName(String name) {
            for (InfoPanels panel: InfoPanels.values()) {
                if (panel.toString().equals(name)) return panel;
            }
            // legacy panel name maps to the map coordinates panel
            if ("COORDINATES_IN_PL".equalsIgnoreCase(name)) {
                return COORDINATES_IN_MAP;
            }

            throw new IllegalArgumentException("There is no such panel: " + name);
        }
    }

    protected final Context context;
    private AppProperties appProperties = null;
    /**
     * Names of the visible info panels as InfoPanels constant names; the panels dialog changes it
     * and saveValues persists it.
     */
    private List<String> selectedPanels;
    private String selectedAreaUnits;
    private String selectedLengthUnits;
    /**
     * Loaded in loadValues and handed to MeasurementEncodingDialog; saveValues does not write it.
     */
    protected String encoding;

    /**
     * Attached to the panels dialog: saves, then reopens the main menu, which reloads the values
     * just saved.
     */
    private DialogInterface.OnDismissListener subDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (saveValues()) showDialog();
        }
    };

    /**
     * Attached to both unit dialogs: saves, then reopens the units menu rather than the main menu.
     */
    private DialogInterface.OnDismissListener subUnitsDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (saveValues()) showUnitsDialog();
        }
    };

    /**
     * Panels start empty until showDialog calls loadValues.
     */
    public MeasurementToolSettingsDialog(Context context) {
        super();
        this.context = context;
        appProperties = AppProperties.getInstance();
        this.selectedPanels = new ArrayList<>();
   }

    public static class ViewHolder
    {
        public CheckBox checkBox;
        public TextView nameText;
    }

    /**
     * A null stored panel array becomes an empty list. Otherwise the array is copied into an
     * ArrayList, because the panels dialog adds and removes entries and Arrays.asList is
     * fixed-size.
     */
    private void loadValues() {
        String[] visiblePanels = appProperties.getMeasurementToolVisibleInfoPanels();
        if(visiblePanels == null) {
            selectedPanels = new ArrayList<>();
        } else {
            selectedPanels = new ArrayList<>(Arrays.asList(visiblePanels));
        }
        selectedAreaUnits = appProperties.getMeasurementAreaUnit();
        selectedLengthUnits = appProperties.getMeasurementLengthUnit();
        encoding = AppProperties.getInstance().getMeasurementCharset();
    }

    /**
     * Writes the panels and both units. It always returns true, so the dismiss listeners always
     * reopen their parent dialog.
     */
    private boolean saveValues() {
        appProperties.setMeasurementToolVisibleInfoPanels(selectedPanels.toArray(new String[selectedPanels.size()]));
        appProperties.setMeasurementAreaUnit(selectedAreaUnits);
        appProperties.setMeasurementLengthUnit(selectedLengthUnits);
        return true;
    }

    /**
     * Index order must match the switch in showDialog. When the survey encoding feature is not
     * ENABLED, the copy keeps only the first two entries, so case 2 cannot be chosen.
     */
    private String[] preapareMeasurementOptions() {
        String[] options = new String[] {
                context.getString(R.string.layerMeasurementTool_settings_panels_title),
                context.getString(R.string.layerMeasurementTool_settings_measurement_units),
                context.getString(R.string.layerMeasurementTool_settings_encoding)
        };
        return AppFeatures.getInstance().stateOfSurveyEncoding().equals(AppFeatureState.ENABLED) ? options : Arrays.copyOf(options, 2);
    }

    public void showDialog() {
        // Reloading here makes the menu reflect values saved by the sub-dialogs or changed by the
        // encoding dialog.
        loadValues();
        final String[] items = preapareMeasurementOptions();
        AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle(R.string.layerMeasurementTool_settings_label)
        .setNeutralButton(R.string.close, null)
        .setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping an item dismisses this menu. The chosen sub-dialog brings it back
                // through its dismiss listener, except the encoding dialog, which gets no listener
                // here.
                switch (which) {
                    case 0:
                        showPanelsDialog();
                        break;
                    case 1:
                        showUnitsDialog();
                        break;
                    case 2:
                        showEncodingDialog();
                        break;
                }
            }
        })
        .create();
        dialog.show();
    }

    /**
     * The context must be an AppCompatActivity to provide its support fragment manager.
     */
    protected void showEncodingDialog() {
        MeasurementEncodingDialog encodingDialog = new MeasurementEncodingDialog();
        Bundle args = new Bundle();
        args.putString(MeasurementEncodingDialog.ENCODING_KEY, encoding);
        encodingDialog.setArguments(args);
        ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction().add(encodingDialog, MeasurementEncodingDialog.TAG).commit();
    }

    /**
     * The units menu has no dismiss listener, so closing it ends the chain. Picking an item opens
     * a unit list, and dismissing that list reopens this menu.
     */
    private void showUnitsDialog() {
        final String[] items = new String[] {
                context.getString(R.string.layerMeasurementTool_settings_distance_unit),
                context.getString(R.string.layerMeasurementTool_settings_area_unit)
        };
        new AlertDialog.Builder(context)
        .setTitle(R.string.layerMeasurementTool_settings_measurement_units)
        .setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    showLengthUnitsDialog();
                } else if (which == 1) {
                    showAreaUnitsDialog();
                }
            }
        })
        .setNeutralButton(R.string.close, null)
        .show();
    }

    /**
     * Preselects the unit whose constant name equals the stored one, ignoring case, and otherwise
     * falls back to position 0; a match on the third ordered value gives selectedPosition 2. A tap
     * only updates selectedLengthUnits, which is saved when the dialog is dismissed, including by
     * Close.
     */
    private void showLengthUnitsDialog() {
        final LengthUnits[] units = LengthUnits.getOrderedValues(context);
        String[] translatedUnits = new String[units.length];
        int selectedPosition = 0;
        for (int i = 0; i < units.length; i++) {
            translatedUnits[i] = context.getString(units[i].unitResId);
            if(selectedLengthUnits.equalsIgnoreCase(units[i].toString())) {
                selectedPosition = i;
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
        .setSingleChoiceItems(translatedUnits, selectedPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedLengthUnits = units[which].toString();
            }
        })
        .setTitle(R.string.layerMeasurementTool_settings_distance_unit)
        .setNeutralButton(R.string.close, null)
        .create();
        dialog.setOnDismissListener(subUnitsDismissListener);
        dialog.show();
    }

    /**
     * Works like the length list, except that a unit without a resource id is never preselected,
     * even if its name matches the stored one.
     */
    private void showAreaUnitsDialog() {
        final AreaUnits[] units = AreaUnits.getOrderedValues(context);
        String[] translatedUnits = new String[units.length];
        int selectedPosition = 0;
        for (int i = 0; i < units.length; i++) {
            // Units without a resource id are labelled with their constant name but keep their
            // index, so which still lines up with units.
            if(units[i].unitResId != null) {
                translatedUnits[i] = context.getString(units[i].unitResId);
                if(selectedAreaUnits.equalsIgnoreCase(units[i].toString())) {
                    selectedPosition = i;
                }
            } else {
                translatedUnits[i] = units[i].toString();
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
        .setSingleChoiceItems(translatedUnits, selectedPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedAreaUnits = units[which].toString();
            }
        })
        .setTitle(R.string.layerMeasurementTool_settings_area_unit)
        .setNeutralButton(R.string.close, null)
        .create();
        dialog.setOnDismissListener(subUnitsDismissListener);
        dialog.show();
    }

    /**
     * Checks each panel whose name is in selectedPanels. Checking adds the name and unchecking
     * removes it, so the list mirrors the boxes. The values are saved on dismiss.
     */
    private void showPanelsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        boolean [] checkedItems = new boolean [InfoPanels.values().length];
        final InfoPanels[] values = InfoPanels.values();
        String[] dicplayedNames = new String[values.length];
        for (int i=0; i<values.length; i++) {
            dicplayedNames[i] = getEnumNameFromResources(values[i]);
            if (selectedPanels.contains(values[i].toString())) checkedItems[i] = true;
            else checkedItems[i] = false;
        }
        builder.setMultiChoiceItems(dicplayedNames, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // which indexes InfoPanels.values(), the same order used to build the names and
                // checkedItems.
                if(isChecked) {
                    selectedPanels.add(InfoPanels.values()[which].toString());
                } else if (selectedPanels.contains(InfoPanels.values()[which].toString())) {
                    selectedPanels.remove(InfoPanels.values()[which].toString());
                }
            }
        });
        builder.setNeutralButton(R.string.close, null);
        builder.setTitle(R.string.layerMeasurementTool_settings_panels_title);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(subDialogDismissListener);
        dialog.show();
    }

    /**
     * Uses the resource string for the constant when ResourcesHelper finds one, and otherwise the
     * raw constant name.
     */
    private String getEnumNameFromResources(Enum<?> enumValue) {
        String name = ResourcesHelper.getStringForEnum(context, enumValue);
        return name != null ? name : enumValue.name();
    }
}
