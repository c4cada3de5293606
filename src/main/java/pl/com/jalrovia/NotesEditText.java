/*
 * EditText variant whose constructors only forward to EditText; its single override changes what
 * the view keeps across activity recreation.
 */
package pl.com.jalrovia;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class NotesEditText extends EditText {

    public NotesEditText(final Context context) {
        this(context, null);
    }

    public NotesEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public NotesEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        // Passes 0 as the default style resource, so none is applied beyond defStyle.
        this(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NotesEditText(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Discards the saved state, so the text is not restored by the view itself.
     * @return an empty saved state
     */
    @Override
    public Parcelable onSaveInstanceState() {
        // Super must still run, because View checks that it was called and throws otherwise; its
        // returned state is then dropped.
        super.onSaveInstanceState();

        return View.BaseSavedState.EMPTY_STATE;
    }
}
