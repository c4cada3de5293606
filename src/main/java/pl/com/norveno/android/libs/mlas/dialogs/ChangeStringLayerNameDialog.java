/*
 * Shows an alert dialog for renaming a layer that is identified by a string. The name field is
 * prefilled from the fragment arguments, or from saved state after the dialog is recreated. The
 * attaching activity must implement OnLayerNameChangeListener. On OK the typed name is validated;
 * only a valid name is passed back with the identifier, and only then is the dialog dismissed. Any
 * other button just dismisses it. The content view and layerNameEdit come from the inherited
 * createContentView.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import pl.com.norveno.android.libs.mlas.R;

public class ChangeStringLayerNameDialog extends ChangeLayerNameDialog {

    public static final String LAYER_IDENTIFIER_PARAM = "layerIdentifier";

    public static final String OLD_LAYER_NAME_PARAM = "oldLayerName";

    public interface OnLayerNameChangeListener {
        void onLayerNameChanged(String layerIdentifier, String layerName);
    }

    private OnLayerNameChangeListener listener;

    private String layerIdentifier;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = createContentView();
        // Saved state takes priority over the arguments. After recreation this restores the text
        // the user had typed, which onSaveInstanceState stores under OLD_LAYER_NAME_PARAM, instead
        // of the original name.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        layerIdentifier = savedInstanceState.getString(LAYER_IDENTIFIER_PARAM);
        String oldLayerName=savedInstanceState.getString(OLD_LAYER_NAME_PARAM);
        if (oldLayerName!=null) {
            layerNameEdit.setText(oldLayerName);
            // Moves the cursor after the last character; for "roads" the selection index is 5.
            layerNameEdit.setSelection(oldLayerName.length());
        }

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.edit_layer_name_title)
                .setPositiveButton(R.string.ok,this)
                .setNegativeButton(R.string.cancel,this)
                .create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The check runs at attach time rather than at the first click, because onClick simply
        // calls the stored listener and expects the host activity to provide it.
        if(!(activity instanceof OnLayerNameChangeListener)){
            throw new IllegalStateException(TAG+ " must be attached to instance of " + OnLayerNameChangeListener.class.getSimpleName());
        }
        listener = (OnLayerNameChangeListener) activity;
    }

    @Override
    public void onDetach() {
        // Drops the activity reference so a detached dialog does not call back into it; onClick
        // checks for null before using it.
        listener=null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(LAYER_IDENTIFIER_PARAM, layerIdentifier);
        outState.putString(OLD_LAYER_NAME_PARAM, layerNameEdit.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which){
            case Dialog.BUTTON_POSITIVE:
                // When validation fails, the dialog stays open with an error shown on the field so
                // the user can correct the name.
                if(listener!=null && validateInputs()) {
                    listener.onLayerNameChanged(layerIdentifier, layerNameEdit.getText().toString());
                    this.dismiss();
                }
                break;
            default:
                this.dismiss();
        }
    }

    /**
     * Sprawdza czy wartości wprowadzone do pól tekstowych są prawidłowe
     * @return true jeśli są wszystkie prawidłowe w przeciwnym razie false
     */
    private boolean validateInputs(){
        String layerName=layerNameEdit.getText().toString();
        boolean hasErrors=false;
        if(!isValidName(layerName)) {
            layerNameEdit.setError(getString(R.string.invalid_layer_name_value));
            hasErrors=true;
        }
        // This check runs after the regex check, so for an empty name this message is the one left
        // on the field. The regex itself accepts the empty string because of the * quantifier.
        if(layerName.isEmpty()){
            layerNameEdit.setError(getString(R.string.empty_value_error));
            hasErrors=true;
        }
        return !hasErrors;
    }

    /**
     * Sprawdza czy nazwa warstwy spełnia wymagania, tj. zawiera wszystkie znaki będące <br/>
     * alfanumeryczne w obu alfabetach oraz podkreślenie (_)
     *
     * @param layerName sprawdzana nazwa warstwy
     * @return true jeśli nazwa jest poprawna
     */
    private boolean isValidName(String layerName) {
        // Allows only ASCII letters, digits and underscore, of any length including zero. For
        // example "road_2" passes, while "road 2" and "drogą" fail.
        String regex = "^[a-zA-Z0-9_]*$";
        return layerName.matches(regex);
    }
}
