/*
 * Hosts the expand button and the info panels list side by side, with the list sliding in from the
 * right. On first layout it restores the collapsed or expanded state saved by InfoPanelPersister;
 * a tap on the button slides the list in and fades the button out. When InfoPanelsRecyclerView
 * finishes sliding itself away it calls infoPanelOutOfScreen, which slides the button back in. In
 * the expanded resting position the list sits at an x equal to the button width.
 */
package pl.com.norveno.android.mapview.infopanels;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import pl.com.norveno.android.libs.mlas.R;

public class InfoPanelView extends LinearLayout implements InfoPanelViewAnimationsListener {

    private ImageButton expandButton;
    private RecyclerView recyclerView;


    public InfoPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.RIGHT);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_info_panel, this, true);

        // Relies on the inflated layout's child order: the button is child 0 and the list is child
        // 1, as setAdapter also assumes.
        expandButton = (ImageButton) getChildAt(0);
        expandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expandInfoPanel();
            }
        });
        recyclerView = (RecyclerView) getChildAt(1);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so the state is restored once, after layout, when the
                // widths are no longer zero.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                initVisibilities();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    private void expandInfoPanel(){
        // With a list 300 px wide and a 48 px button, a collapsed list at x = 300 moves by -252
        // and ends at 48, the width of the button.
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, -(recyclerView.getWidth() - expandButton.getWidth()), 0, 0f);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                recyclerView.setVisibility(VISIBLE);
                hideButton();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                recyclerView.clearAnimation();
                // The translation is only visual, so after clearing it the real position is set to
                // where the animation ended.
                recyclerView.setX(expandButton.getWidth());
                InfoPanelPersister.persistExpanded(getContext(), true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        translateAnimation.setDuration(200L);

        recyclerView.startAnimation(translateAnimation);
    }

    private void initVisibilities() {
        //init recyclerView visibility
        if (!InfoPanelPersister.isExpanded(getContext())) {
            recyclerView.setVisibility(View.INVISIBLE);
            // Moving the list by its own width pushes it past the right edge while collapsed.
            recyclerView.setX(recyclerView.getWidth());

            //init expandButton visibility
            expandButton.setVisibility(View.VISIBLE);
            expandButton.setX(recyclerView.getWidth());
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            expandButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the container itself are not consumed.
        return false;
    }

    public void setAdapter(InfoPanelAdapter adapter) {
        ((RecyclerView) getChildAt(1)).setAdapter(adapter);
    }

    @Override
    public void infoPanelOutOfScreen() {
        showButton();
    }

    private void hideButton() {
        // Changes only alpha, over 100 ms; visibility is left as it is.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
        valueAnimator.setDuration(100);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                expandButton.setAlpha((float) animation.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }

    private void showButton() {
        // Starts the button one button width right of its resting x, 300 + 48 = 348 in the example
        // above, then slides it left to 300.
        expandButton.setX(recyclerView.getWidth() + expandButton.getWidth());
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, -expandButton.getWidth(), 0, 0f);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                expandButton.setVisibility(View.VISIBLE);
                // hideButton left alpha at 0, so it is restored before the slide.
                expandButton.setAlpha(1f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                expandButton.clearAnimation();
                expandButton.setX(recyclerView.getWidth());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        translateAnimation.setDuration(200L);
        expandButton.startAnimation(translateAnimation);
    }

}
