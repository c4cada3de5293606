/*
 * Shows a radial context toolbar over a map where the user long-presses. Attaching a map installs
 * a long-press listener and records the allowed press area below the action bar. A press inside
 * that area builds one button per context item and places the buttons on a ring around the touch
 * point. The ring radius is animated from a quarter of its size to full size. Any touch on this
 * view, or a button click, reverses the animation to radius zero and then hides the view. The
 * touch point, the area rectangle and the button list are shared by the layout, drawing and click
 * code. The map magnifier is switched between touch point and map centre through local broadcasts.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.analytics.AnalyticsEventLogger;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.view.ActionBarHelper;

public class ContextToolbarView extends FrameLayout implements Recyclable {
    private static final float TOUCH_CIRCLE_WIDTH_DIP = 3.0f;
    private static final String TAG = ContextToolbarView.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Set from the map's size at the moment it is attached and cleared when it is detached. It
     * bounds both where a long press may open the toolbar and the edge checks that choose a half
     * ring.
     */
    private RectF longPressAreaRect = new RectF();
    private final AnalyticsEventLogger analyticsEventLogger;
    private MapViewBaseWithToolbar mapView = null;
    private FrameLayout mainLayout;
    private boolean recycled = false;
    // linia koła po którym rozmieszczone są ikony
    private final Paint toolbarBackgroundPaint = new Paint();
    // środek koła kontekstowego
    private PointF touchPoint = new PointF();
    // okrąg dookoła wydarzenia dotyku
    private final Paint touchCirclePaint = new Paint();
    // promień okręgu dookoła wydarzenia dotyku
    private float touchCircleRadius; // wartość z Dimens
    // promień (w pikselach) koła minimalny
    private float toolbarRingRadiusMin; // wartość z Dimens
    // chwilowy promień koła, animowana wartość
    private float animatedToolbarRingRadiusMin;
    private DisplayMetrics displayMetrics;
    private OnAnyClickListener toolbarButtonAnyClickListener = new OnAnyClickListener();
    private MapViewBase.OnLongPressPointListener mapViewLongPressPointListener = new MapViewBase.OnLongPressPointListener() {
        @Override
        public void onLongPress(MotionEvent event) {
            // Presses that arrive before the map reports itself initialized are ignored.
            if (!mapView.isInitialized()) {
                return;
            }
            if (isInsideToolbarLongPressArea(event.getX(), event.getY()))
                showToolbar(event.getX(), event.getY());
        }
    };
    // lista narzedzi kontekstowych
    private List<Pair<View, Float>> buttonsWithAngle;

    public ContextToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        analyticsEventLogger = new AnalyticsEventLogger(context);
        initializeView(context);
    }

    public void hideToolbar() {
        if (!isVisible())
            return;

        // The ring shrinks from full radius to zero over 100 ms. The button alpha follows the
        // ratio of current to full radius, so the buttons fade from 1 to 0 as they move inward.
        // For example, halfway through the animation the radius is at half its size and the alpha
        // is 0.5.
        ValueAnimator va = ValueAnimator.ofFloat(toolbarRingRadiusMin, 0.0f);
        va.setDuration(100);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                animatedToolbarRingRadiusMin = (Float) animator.getAnimatedValue();
                invalidate();
                float alpha = animatedToolbarRingRadiusMin / toolbarRingRadiusMin;
                for (Pair<View, Float> pair : buttonsWithAngle) {
                    pair.first.setAlpha(alpha);

                    // zmień wierzchołek pozycji
                    ViewGroup.LayoutParams params = pair.first.getLayoutParams();
                    FrameLayout.LayoutParams framelp = (LayoutParams) params;
                    setLayoutMarginForAngle(framelp, pair.second * Math.PI / 180.0, animatedToolbarRingRadiusMin);
                    pair.first.setLayoutParams(framelp);
                }
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility changes only when the animation finishes, so onDraw keeps painting
                // the shrinking ring until then.
                setVisibility(View.INVISIBLE);
            }
        });
        va.start();
    }

    @Override
    public boolean isRecycled() {
        return recycled;
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isVisible())
            return;

        canvas.drawCircle(touchPoint.x, touchPoint.y, touchCircleRadius, touchCirclePaint);
        // The touch circle keeps a fixed radius, while the ring uses the animated radius that both
        // animators update.
        canvas.drawCircle(touchPoint.x, touchPoint.y, animatedToolbarRingRadiusMin, toolbarBackgroundPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isVisible()) {
            setMapMagnifierToCenter();
            hideToolbar();
        }
        // uwaga !
        // tu nigdy nie będzie konsumowane
        return false;
    }

    @Override
    public void recycle() {
        recycled = true;
        // Hiding comes before detaching, so the magnifier is not reset here; setMapView(null) then
        // removes the long-press listener.
        hideToolbar();
        setMapView(null);
    }

    public void setMapView(MapViewBaseWithToolbar mapView) {
        // Attaching the same map twice is a no-op. Attaching a new map first detaches the old
        // one's listener, so only one map ever calls back into this view.
        if (this.mapView == mapView) {
            return;
        }
        if (this.mapView != null) {
            this.longPressAreaRect.set(0, 0, 0, 0);
            this.mapView.setOnLongPressPointListener(null);
        }
        this.mapView = mapView;
        if (mapView != null) {
            int top = ActionBarHelper.getActionBarHeight(getContext());
            this.longPressAreaRect.set(0, top, mapView.getWidth(), mapView.getHeight());
            this.mapView.setOnLongPressPointListener(this.mapViewLongPressPointListener);
        }
    }

    public void showToolbar(float x, float y) {
        if (isVisible())
            hideToolbar();

        // The magnifier broadcast and the item list both read mapView, so a map must be attached
        // before this runs.
        setMapMagnifierToTouch();

        touchPoint.set(x, y);

        // New button views are built on every show, so the alpha left on the old buttons by a
        // previous hide never carries over.
        prepareToolbarItems();

        PointF translated = mapView.getMapComponent().getMapViewSettings()
            .getOffsetFromScreenCenter(touchPoint.x, touchPoint.y);
        // The buttons are centred in mainLayout. Scrolling it by the offset the map settings
        // report moves that centre to the touch point.
        mainLayout.scrollTo((int) translated.x, (int) translated.y);
        setVisibility(View.VISIBLE);

        animatedToolbarRingRadiusMin = 0.0f;
        ValueAnimator va = ValueAnimator.ofFloat(toolbarRingRadiusMin / 4.0f, toolbarRingRadiusMin);
        va.setDuration(100);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                animatedToolbarRingRadiusMin = (Float) animator.getAnimatedValue();
                invalidate();
                for (Pair<View, Float> pair : buttonsWithAngle) {
                    ViewGroup.LayoutParams params = pair.first.getLayoutParams();
                    FrameLayout.LayoutParams framelp = (LayoutParams) params;
                    setLayoutMarginForAngle(framelp, pair.second * Math.PI / 180.0, animatedToolbarRingRadiusMin);
                    pair.first.setLayoutParams(framelp);
                }
            }
        });
        va.start();
    }

    protected final void setMapMagnifierToTouch() {
        Intent intent = new Intent("mapView:updateMagnifier");
        intent.putExtra("magnifierPreviewSource", MapViewMagnifier.PreviewSource.TOUCH_POINT.toString());
        mapView.getMapComponent().getLocalBroadcastManager().sendBroadcast(intent);
    }

    protected final void setMapMagnifierToCenter() {
        Intent intent = new Intent("mapView:updateMagnifier");
        intent.putExtra("magnifierPreviewSource", MapViewMagnifier.PreviewSource.MAP_CENTER.toString());
        mapView.getMapComponent().getLocalBroadcastManager().sendBroadcast(intent);
    }

    private void initializeView(Context context) {
        // The layout is inflated straight into this frame, and mainLayout inside it holds the ring
        // buttons.
        View view = inflate(context, R.layout.context_toolbar_layout, this);

        displayMetrics = getContext().getResources().getDisplayMetrics();

        mainLayout = view.findViewById(R.id.context_toolbar_main_layout);

        // linia łuku
        int color = context.getResources().getColor(R.color.toolbar_background_color);
        toolbarBackgroundPaint.setColor(color);
        toolbarBackgroundPaint.setStyle(Paint.Style.STROKE);
        TypedValue value = new TypedValue();
        // The ring dimensions are read as raw float values in dip and converted to pixels here,
        // rather than taken as already-scaled dimension pixels.
        getResources().getValue(R.dimen.toolbar_ring_circle_width_dip, value, true);
        float toolbarRingCircleWidthInPixel = getPixelSizeFromDip(value.getFloat());
        toolbarBackgroundPaint.setStrokeWidth(toolbarRingCircleWidthInPixel);
        toolbarBackgroundPaint.setAntiAlias(true);

        // "strefa bezpieczna" dookoła wskaźnika
        color = context.getResources().getColor(R.color.pressed_background_color);
        touchCirclePaint.setColor(color);
        touchCirclePaint.setStyle(Paint.Style.STROKE);
        touchCirclePaint.setStrokeWidth(getPixelSizeFromDip(TOUCH_CIRCLE_WIDTH_DIP));
        touchCirclePaint.setAntiAlias(true);
        value = new TypedValue();
        getResources().getValue(R.dimen.toolbar_ring_circle_radius_dip, value, true);
        this.touchCircleRadius = getPixelSizeFromDip(value.getFloat());

        value = new TypedValue();
        getResources().getValue(R.dimen.toolbar_ring_radius_min_dip, value, true);
        toolbarRingRadiusMin = getPixelSizeFromDip(value.getFloat());

        // The view starts hidden. setWillNotDraw(false) is required because FrameLayout skips
        // onDraw by default, and the rings are drawn there.
        setVisibility(View.INVISIBLE);
        setWillNotDraw(false);
    }

    private float getPixelSizeFromDip(float sizeInDip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDip, this.displayMetrics);
    }

    private View createViewFromToolbarItem(ToolbarItem item, float startAngle) {
        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setImageResource(item.imageResId);

        // tło button'a
        imageButton.setBackgroundResource(R.drawable.tool_button_background_selector);
        int size = getResources().getDimensionPixelSize(R.dimen.map_button_size_small) - 4;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        // Each button starts 10 px from the centre at its own angle, before the show animation
        // moves it outward.
        setLayoutMarginForAngle(params, startAngle * Math.PI / 180.0, 10.0f);
        imageButton.setLayoutParams(params);

        int padding = (int) Math.ceil(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        // Horizontal padding is dropped and 4dp is taken from the top and bottom padding, which
        // leaves more room for the icon in the small square button.
        imageButton.setPadding(0, imageButton.getPaddingTop() - padding, 0,
            imageButton.getPaddingBottom() - padding);

        // The item is stored in the tag because one shared listener serves every button and
        // recovers the item from it.
        imageButton.setTag(item);

        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageButton.setAdjustViewBounds(true);
        imageButton.setOnClickListener(toolbarButtonAnyClickListener);
        imageButton.setOnLongClickListener(toolbarButtonAnyClickListener);
        return imageButton;
    }

    private float[] evaluateStartAngleAndStepAngle(int size) {
        // przy krawędziach obszaru przyciski rozkładane są na półokręgu
        if (Math.abs(touchPoint.x - longPressAreaRect.left) < toolbarRingRadiusMin)
            return new float[]{270.0f, 180.0f / (size - 1)};
        else if (Math.abs(touchPoint.y - longPressAreaRect.top) < toolbarRingRadiusMin)
            return new float[]{180.0f, 180.0f / (size - 1)};
        else if (Math.abs(touchPoint.x - longPressAreaRect.right) < toolbarRingRadiusMin)
            return new float[]{90.0f, 180.0f / (size - 1)};
        else if (Math.abs(touchPoint.y - longPressAreaRect.bottom) < toolbarRingRadiusMin)
            return new float[]{0.0f, 180.0f / (size - 1)};
        else {
            // Away from the edges the step is an integer division of 360. Four items give 90, so
            // they sit at 360, 450, 540 and 630, which is right, up, left and down.
            float step = 360 / size;
            return new float[]{270.0f + step, step};
        }
    }

    private boolean isInsideToolbarLongPressArea(float x, float y) {
        if (longPressAreaRect.contains(x, y))
            return true;
        return false;
    }

    /**
     * With centre gravity, a positive left or top margin pushes the button right or down, and a
     * right or bottom margin pushes it the other way. Only the margins on the side given by the
     * angle's signs are written.
     */
    private void setLayoutMarginForAngle(FrameLayout.LayoutParams lp, double angle, float radius) {
        // angle w rad
        double sinus = -Math.sin(angle) * radius;
        double cosinus = Math.cos(angle) * radius;
        if (cosinus >= 0.0)
            lp.leftMargin = (int) cosinus;
        else
            lp.rightMargin = (int) (-cosinus);
        if (sinus >= 0.0)
            lp.topMargin = (int) sinus;
        else
            lp.bottomMargin = (int) (-sinus);
    }

    private void prepareToolbarItems() {
        // All previous buttons and their angles are dropped, so the animators only move the
        // buttons currently shown.
        mainLayout.removeAllViews();
        if (buttonsWithAngle == null)
            buttonsWithAngle = new ArrayList<Pair<View, Float>>();
        else
            buttonsWithAngle.clear();
        List<ToolbarItem> itemList = ToolbarItemListFactory.getInstance().getContextToolbarItems(mapView.getToolbarSet(), getContext());
        // odłożone są równomiernie kółeczka co 'step' stopni
        float[] angleData = evaluateStartAngleAndStepAngle(itemList.size());
        float angle = angleData[0];
        for (ToolbarItem toolbarItem : itemList) {
            View view = createViewFromToolbarItem(toolbarItem, angle);
            buttonsWithAngle.add(new Pair<View, Float>(view, Float.valueOf(angle)));
            mainLayout.addView(view);
            angle += angleData[1];
        }
    }

    private class OnAnyClickListener implements OnClickListener, OnLongClickListener {
        @Override
        public void onClick(View v) {
            ToolbarItem toolbarItem = (ToolbarItem) v.getTag();

            // Only items that implement ContextToolStarter can be clicked; they start their tool
            // at the stored touch point and then close the toolbar. Any other item type throws.
            if (toolbarItem instanceof ContextToolStarter) {
                ((ContextToolStarter) toolbarItem).startContextTool(mapView.getMapComponent(),
                    touchPoint);
                analyticsEventLogger.logItemSelected(toolbarItem.titleResId, "Menu kontekstowe mapy");
                hideToolbar();
            } else {
                throw new IllegalStateException(String.format("Toobar item (%s) hasn't implemented MapToolbarItemStarter", toolbarItem.getToolName()));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            ToolbarItem toolbarItem = (ToolbarItem) v.getTag();
            if (toolbarItem == null)
                return false;
            // A long click shows the item's title as a short toast and consumes the click, so no
            // regular click follows.
            Toast.makeText(getContext(), toolbarItem.titleResId, Toast.LENGTH_SHORT).show();
            return true;
        }
    }
}
