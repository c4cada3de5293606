/*
 * Shows a non-cancelable warning with an OK button, an optional Cancel button and a "do not ask
 * again" checkbox. Callers check shouldBeShown with a preference key before showing it; pressing
 * OK with the box ticked stores false under that key, so later checks return false. OK also sends
 * a local broadcast through MapComponent with action DO_NOT_ASK_AGAIN_DIALOG_KEY, carrying the key
 * and the caller's extra Bundle so a receiver can continue the action. Cancel only dismisses and
 * sends nothing.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Dialog showing warning message with 'Don't ask again' checkbox and 'OK' and optional 'Cancel' button.
 */
public class DoNotAskAgainWarningDialog extends AppCompatDialogFragment implements View.OnClickListener {

    public static final String TAG = DoNotAskAgainWarningDialog.class.getSimpleName();

    //arguments
    public static final String DIALOG_TITLE = "dialogTitle";
    public static final String WARNING_MSG = "warningMsg";
    public static final String DO_NOT_ASK_AGAIN_DIALOG_KEY = "doNotAskAgainDialogKey";
    public static final String EXTRA_DATA = "extraData";
    /**
     * Names the preference entry that the checkbox writes and that shouldBeShown reads.
     */
    public static final String SAVE_CHOICE_KEY = "saveChoiceKey";
    public static final String SHOW_CANCEL_BUTTON = "showCancelButton";

    /**
     * One private SharedPreferences file shared by every instance; each saveChoiceKey is one
     * boolean entry in it.
     */
    private static final String DO_NOT_ASK_AGAIN_PREFS = "doNotAskAgain";

    private String title;
    private String message;
    private String saveChoiceKey;
    private boolean showCancelButton;
    private Bundle data;

    /**
     * Check if dialog should be displayed.
     * The dialog should be displayed if doNotAskAgain variable for given key is not set.
     * @param context a context used togain access preferences
     * @param saveAskKey a key for querying preferences of user choice
     * @return whether the dialog should be displayed or not (due to "do not ask again" property set)
     */
    public static boolean shouldBeShown(Context context, String saveAskKey) {

        // A key that was never stored defaults to true, so the dialog keeps showing until OK is
        // pressed with the box ticked.
        SharedPreferences mPrefs = context.getSharedPreferences(DO_NOT_ASK_AGAIN_PREFS, Context.MODE_PRIVATE);

        //when true show
        return mPrefs.getBoolean(saveAskKey, true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_do_not_ask_again_warning, container, false);


        // Saved state first, then the arguments; the reads below use the bundle unchecked, so the
        // dialog must be created with arguments.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = getArguments();
        }

        data = bundle.getBundle(EXTRA_DATA);
        title = bundle.getString(DIALOG_TITLE);
        message = bundle.getString(WARNING_MSG);
        saveChoiceKey = bundle.getString(SAVE_CHOICE_KEY);
        // The Cancel button stays hidden unless this flag is set to true.
        showCancelButton = bundle.getBoolean(SHOW_CANCEL_BUTTON, false);

        v.findViewById(R.id.ok).setOnClickListener(this);
        if(showCancelButton){
            v.findViewById(R.id.cancel).setOnClickListener(this);
        } else {
            v.findViewById(R.id.cancel).setVisibility(View.GONE);
        }

        TextView messageTextView = v.findViewById(R.id.warning_msg);
        messageTextView.setText(message);

        getDialog().setTitle(title);
        // Not cancelable, so back presses and outside taps are ignored and the user must press a
        // button.
        getDialog().setCancelable(false);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every argument is written back so onCreateView can rebuild the dialog from saved state
        // alone.
        if (null != data) {
            outState.putBundle(EXTRA_DATA, data);
        }
        outState.putString(SAVE_CHOICE_KEY, saveChoiceKey);
        outState.putString(DIALOG_TITLE, title);
        outState.putString(WARNING_MSG, message);
        outState.putBoolean(SHOW_CANCEL_BUTTON, showCancelButton);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.cancel){
            dismiss();
        } else if(view.getId() == R.id.ok){
            // The checkbox is read from the view at click time rather than tracked; apply() writes
            // the preference asynchronously.
            CheckBox doNotAskAgainCheckBox = this.getView().findViewById(R.id.do_not_ask_again);
            if(doNotAskAgainCheckBox.isChecked()){
                SharedPreferences prefs = getActivity().getSharedPreferences(DO_NOT_ASK_AGAIN_PREFS, Context.MODE_PRIVATE);

                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putBoolean(saveChoiceKey, false);
                prefEditor.apply();
            }
            // The broadcast is sent whether or not the box is ticked, so the receiver always
            // learns that OK was pressed.
            Intent passIntent = new Intent(DO_NOT_ASK_AGAIN_DIALOG_KEY);
            passIntent.putExtra(SAVE_CHOICE_KEY, saveChoiceKey);
            passIntent.putExtra(EXTRA_DATA, data);
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(passIntent);
            dismiss();
        }
    }
}
