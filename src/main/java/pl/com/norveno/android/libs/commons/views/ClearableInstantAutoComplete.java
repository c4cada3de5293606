/*
 * Clearable version of InstantAutoComplete. A clear icon sits at the right edge while the field
 * has text and is enabled, and a press on it empties the text. It also consumes the release of
 * that same gesture, tracked by mStateClear, so the superclass handles neither half of a clear
 * tap.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import pl.com.norveno.android.libs.commons.R;

public class ClearableInstantAutoComplete extends InstantAutoComplete {
    private boolean mClearVisible = true;
    /**
     * Set when a press clears the field, and reset by the ACTION_UP that follows, so the two
     * events are handled as a pair.
     */
    private boolean mStateClear = false;
    protected Drawable mX;

    public ClearableInstantAutoComplete(Context context) {
        super(context);

        createClearDrawable();
    }

    public ClearableInstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);

        createClearDrawable();
    }

    public ClearableInstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        createClearDrawable();
    }

    private void createClearDrawable() {
        mX = getResources().getDrawable(R.drawable.ic_clear);
        mX.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));
        mX.setBounds(0, 0, (int) getResources().getDimension(R.dimen.button_size_drop_down),
                (int) getResources().getDimension(R.dimen.button_size_drop_down));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mClearVisible) {
            // A press inside the icon's intrinsic width, measured in from the right padding,
            // counts as a clear tap.
            if (event.getX() > getWidth() - getPaddingRight() - mX.getIntrinsicWidth()) {
                setText("");
                setCompoundDrawables(null, null, null, null);
                mClearVisible = false;
                clearFocus();
                mStateClear = true;
                return true;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The release that ends a clear tap is consumed as well, and focus is cleared once
            // more.
            if (mStateClear) {
                clearFocus();
                mStateClear = false;
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Also runs for the setText("") of a clear tap. It hides the icon and turns off the hit
        // test until new text arrives.
        if (!getText().toString().equals("") && isEnabled()) {
            setCompoundDrawables(null, null, mX, null);
            mClearVisible = true;
        } else {
            setCompoundDrawables(null, null, null, null);
            mClearVisible = false;
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }
}
