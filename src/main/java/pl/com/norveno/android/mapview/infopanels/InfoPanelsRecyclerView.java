/*
 * Lets the user drag the info panel list to the right and, on release, either slides it off screen
 * or snaps it back to its resting x, which is the button width. Hiding saves the collapsed state
 * and tells the parent, which must implement InfoPanelViewAnimationsListener, so that it can show
 * its expand button.
 */
package pl.com.norveno.android.mapview.infopanels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.recyclerview.widget.RecyclerView;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Recycler View odpowiadający za wyświetlanie Info panel - po prawej stronie ekranu
 */
public class InfoPanelsRecyclerView extends RecyclerView {

    /**
     * Touch x at the press and at the latest move.
     */
    private float x1,x2;

    public InfoPanelsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                x2 = event.getX();
                float diff = x2 - x1;
                // Only rightward drags move the view; a move to the left leaves it in place.
                if(x2 > x1) {
                    setX(this.getX() + diff);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!isInOriginalPlace()) {
                    animateSlide();
                } else {
                    // Only a release with the panel at rest reaches RecyclerView's own handling.
                    super.onTouchEvent(event);
                }
                break;
        }
        // Every event is consumed, so the parent never receives touches on the list.
        return true;
    }

    /**
     * Animacja chowania panelu (na show robi to button w InfoPanelView)
     */
    private void animateSlide(){
        if (animateHide()) {
            // Slides by the distance left to reach width plus button width: at x = 200 with width
            // 300 and a 48 px button, the move is 148.
            TranslateAnimation translateAnimation = new TranslateAnimation(0f, this.getWidth() - this.getX() + getButtonWidth(), 0f, 0);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // getX cancels out, so the final x is the width plus the button width, 348 in
                    // the example.
                    setX(getX() + getWidth() - getX() + getButtonWidth());
                    InfoPanelPersister.persistExpanded(getContext(), false);
                    ((InfoPanelViewAnimationsListener) getParent()).infoPanelOutOfScreen();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            translateAnimation.setDuration(200);
            startAnimation(translateAnimation);
        } else {
            // From x = 120 with a 48 px button, moves by -72 to land at 48.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, -(this.getX() - getButtonWidth()), 0f, 0f);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                    setX(getButtonWidth());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            translateAnimation.setDuration(200);
            startAnimation(translateAnimation);
        }
    }

    private float getButtonWidth() {
        return getContext().getResources().getDimension(R.dimen.map_button_size_forced_small);
    }

    private boolean animateHide(){
        // With width 300, a release at x = 150 or more hides the panel; below that it snaps back.
        return this.getX() >= this.getWidth() / 2.0f;
    }

    private boolean isInOriginalPlace(){
        // The exact float comparison holds because the resting position is always set from this
        // same value.
        return this.getX() == getButtonWidth();
    }
}
