package pl.com.norveno.android.libs.commons.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * Waliduje czy TextView jest podłączony pusty lub zerowy komunikat,
 * uzupełnia error komunikatem dla Widoku.
 *
 * implements TextWatcher
 *
 */
public class EmptyTextWatcher  implements TextWatcher {


    private String onEmptyMsgString;
    private TextView view;

    /**
     * Konstruktor.
     * @param view Aktualny widok.
     * @param onEmptyMsgString Wiadomość, która ma być ustawiana na błędzie.
     */
    public EmptyTextWatcher(View view, String onEmptyMsgString) {
        // A non-TextView leaves view null, and afterTextChanged then throws on the first edit.
        if (view instanceof TextView) {
            this.view = (TextView) view;
        }
        this.onEmptyMsgString = onEmptyMsgString;
    }

    //before text change don't care just implements
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only an empty string counts; whitespace is treated as content.
        if (s.toString().isEmpty()) {
            this.view.setError(this.onEmptyMsgString);
        } else{
            this.view.setError(null);
        }
    }
}
