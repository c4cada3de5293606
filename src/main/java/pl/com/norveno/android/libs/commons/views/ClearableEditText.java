/*
 * EditText that shows a tappable clear icon at its right edge while it holds text and is enabled.
 * onTextChanged turns the icon and mClearVisible on or off on every edit. onTouchEvent empties the
 * field when a press lands on the icon. setError puts the icon back once an error is removed from
 * non-empty text.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

@SuppressWarnings("ALL")
public class ClearableEditText extends EditText {
    /**
     * Gates the clear tap. It is kept in step with whether mX is currently the right compound
     * drawable.
     */
    private boolean mClearVisible = true;
    protected Drawable mX;

    public ClearableEditText(Context context) {
        super(context);

        createClearDrawable();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        createClearDrawable();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        createClearDrawable();
    }

    /**
     * Bounds are set here because setCompoundDrawables draws with the bounds a drawable already
     * has. The icon is a square of button_size_drop_down on each side.
     */
    protected void createClearDrawable() {
        mX = getResources().getDrawable(R.drawable.ic_clear);
        mX.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));
        mX.setBounds(0, 0, (int) getResources().getDimension(R.dimen.button_size_drop_down),
                (int) getResources().getDimension(R.dimen.button_size_drop_down));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mClearVisible) {
            // Example: width 400, right padding 16 and intrinsic width 48 make any press past
            // x=336 a clear tap. Returning true skips the default touch handling for that press.
            if (event.getX() > getWidth() - getPaddingRight() - mX.getIntrinsicWidth()) {
                setText("");
                setCompoundDrawables(null, null, null, null);
                mClearVisible = false;
                clearFocus();
                return true;
            }
        }

        return super.onTouchEvent(event);

    }

    @Override
    public void setError(CharSequence error) {
        super.setError(error);

        // Only a removed error with text present restores the icon. invalidate forces a redraw.
        if (error == null && !StringUtils.isNullOrEmpty(getText())) {
            setCompoundDrawables(null, null, mX, null);
            mClearVisible = true;
            invalidate();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The setText("") from a clear tap also passes through here and hides the icon. A disabled
        // field never shows it.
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
