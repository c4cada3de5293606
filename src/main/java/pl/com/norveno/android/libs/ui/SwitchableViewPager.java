/*
 * ViewPager whose swiping can be switched off. setEnabled only sets a flag, and while the flag is
 * set both touch paths report events as not handled.
 */
package pl.com.norveno.android.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwitchableViewPager extends ViewPager {

    private boolean disabled = false;

    public SwitchableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The super call is skipped, so only touch handling changes and setCurrentItem still moves
        // pages.
        this.disabled = !enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !disabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !disabled && super.onTouchEvent(event);
    }
}
