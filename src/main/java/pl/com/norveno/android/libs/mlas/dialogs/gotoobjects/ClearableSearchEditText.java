/*
 * Text field that always shows a search icon on the left and, while it holds text and is enabled,
 * a clear icon on the right. onTextChanged and setError keep that icon and the mClearVisible flag
 * in step. onTouchEvent reads the flag to decide whether a press near the right edge empties the
 * field.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class ClearableSearchEditText extends EditText {

    /**
     * Read by onTouchEvent to decide whether the clear area is live; it starts true although the
     * constructors show only the search icon.
     */
    private boolean mClearVisible = true;
    protected Drawable mX;
    protected Drawable search;

    public ClearableSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        createSearchDrawable();
    }

    public ClearableSearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createSearchDrawable();
    }

    public ClearableSearchEditText(Context context) {
        super(context);
        createSearchDrawable();
    }

    protected void createSearchDrawable(){
        search = this.getResources().getDrawable(R.drawable.ic_search);
        // setCompoundDrawables draws each drawable within its own bounds, so both icons get
        // explicit square bounds here.
        search.setBounds(0, 0, (int) this.getResources().getDimension(R.dimen.button_size_drop_down_big),
                (int) this.getResources().getDimension(R.dimen.button_size_drop_down_big));

        //Creating clear drawable
        mX = this.getResources().getDrawable(pl.com.norveno.android.libs.commons.R.drawable.ic_clear);
        mX.setAlpha(this.getResources().getInteger(pl.com.norveno.android.libs.commons.R.integer.default_icon_opacity));
        mX.setBounds(0, 0, (int) this.getResources().getDimension(pl.com.norveno.android.libs.commons.R.dimen.button_size_drop_down),
                (int) this.getResources().getDimension(pl.com.norveno.android.libs.commons.R.dimen.button_size_drop_down));

        //Only the search icon is shown initially
        this.setCompoundDrawables(search,null,null,null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The hit area uses the clear icon's intrinsic width, not its bounds: with width 400,
        // right padding 10 and intrinsic width 48, presses at x above 342 clear the field.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mClearVisible && event.getX() > getWidth() - getPaddingRight()
                - mX.getIntrinsicWidth()) {
            setText("");
            setCompoundDrawables(search, null, null, null);

            mClearVisible = false;
            clearFocus();
            // Consuming the press keeps the base EditText from handling it.
            return true;
        } else
            return super.onTouchEvent(event);
    }

    @Override
    public void setError(CharSequence error) {
        super.setError(error);
        // Only clearing the error while text is present brings the clear icon back; setting an
        // error leaves the icons unchanged.
        if(error==null && !StringUtils.isNullOrEmpty(getText())) {
            setCompoundDrawables(search, null, mX, null);

            mClearVisible = true;
            invalidate();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        // Disabled fields hide the clear icon even when they hold text, so onTouchEvent cannot
        // clear them.
        if (!getText().toString().equals("") && isEnabled()) {
            setCompoundDrawables(search, null, mX, null);
            mClearVisible = true;
        } else {
            setCompoundDrawables(search, null, null, null);
            mClearVisible = false;
        }
        super.onTextChanged(text, start, before, after);
    }

}
