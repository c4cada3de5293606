package pl.com.norveno.android.libs.forestinfo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager ktory nie przechwytuje ruchu palca dla komponentu HorizontalScrollView
 * Pozwala na scroll ScrollView po prawej i lewej jesli komponentu wychodzi poza krawedzie
 * ekranu.
 */
public class CustomViewPager extends ViewPager
{
	public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public CustomViewPager(Context context) {
        super(context);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
    	// Lets the pager leave a swipe to a horizontal scroller that can still move in that
    	// direction.
    	return super.canScroll(v, checkV, dx, x, y) || checkV && childCanScroll(v, dx);
    }

    protected boolean childCanScroll(View v, int  dx) {
    	if(v instanceof HorizontalScrollView) {
		    HorizontalScrollView scrollView = (HorizontalScrollView) v;
		    View child = scrollView.getChildAt(0);
		    // range is the furthest scroll offset, so at offset 0 a rightward drag goes to the
		    // pager and at range a leftward drag does.
		    int range = child.getMeasuredWidth() - scrollView.getMeasuredWidth();
		    // do not allow scrolling right if we are at left offset
		    if (!(scrollView.getScrollX() == 0 && dx > 0) 		    
		    // do not allow scrolling left if we are at right offset
		      && !(scrollView.getScrollX() == range && dx < 0)) {
		      // childRange is larger, than view size -- need to be able to scroll
		      if (child.getMeasuredWidth() > v.getMeasuredWidth())
		        return true;
		    }    
    	}
      return false;
    }
    
    //Przy kazdym zdarzeniu dotyku zdejmujemy blokade przechwytywania
    //ustawiona przez widoki potomne.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
      // Clears any intercept lock a child set earlier, so each new gesture starts with the pager
      // able to intercept again.
      requestDisallowInterceptTouchEvent(false);
      return super.dispatchTouchEvent(ev); 
    }
}
