package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * Base class for CustomMapTools.
 * CustomMapTool is a subset of MapTools which can be replaced by another
 * tool of a different type.
 * Can use MapToolbar
 */
public abstract class CustomMapToolBase extends MapToolBase implements CustomMapTool {

    private static final String TAG = "CustomMapToolBase";
    private static final boolean DEBUG = false;

    /**
     * Every view this tool put on the shared toolbar, so that finishing or clearing removes
     * exactly those views and nothing owned by other tools.
     */
    private final ArrayList<View> mapToolbarViews = new ArrayList<View>();

    protected CustomMapToolBase() {
        super();
    }

    protected CustomMapToolBase(Bundle onSaveInstanceState){
        super(onSaveInstanceState);
    }

    @Override
    public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
        // do nothing for now
    }

    @Override
    public boolean canBeReplacedByCustomTool(CustomMapTool anotherCustomTool) {
        if (anotherCustomTool == null) {
            throw new IllegalArgumentException("Tool cannot be a null value.");
        }
        // Two tools of the same class never replace each other; any tool of a different class may.
        // A null argument is rejected instead of returning false.
        return !this.getClass().equals(anotherCustomTool.getClass());
    }

    /**
     * adds a new ImageButton item to the mapToolbar on the current MapView
     * @param buttonBackground resource id of a drawable to be used as the button's background. if null, uses a default drawable
     * @param imageResourceId resource id of the button's image
     * @param small is the button small
     * @param clickListener the button's onClick listener
     * @return the created ImageButton view
     */
    public ImageButton addImageButtonToMapToolbar(final MapViewBaseWithToolbar mapView,
                                                  Integer buttonBackground,
                                                  final int imageResourceId,
                                                  boolean small,
                                                  View.OnClickListener clickListener,
                                                  View.OnLongClickListener longClickListener) {

        final ImageButton mapToolbarImageButton = createImageButtonForMapToolbar(mapView, buttonBackground, imageResourceId, small, clickListener,
                longClickListener);
        // Recorded before the UI-thread add is queued, so a removal queued afterwards also sees
        // this view.
        mapToolbarViews.add(mapToolbarImageButton);

        // Toolbar changes are posted to the UI thread, so this may run from any thread and the
        // button is not on screen yet when the method returns.
        mapView.runOnUiThread(new RunnableWithParam<ImageView>(mapToolbarImageButton) {
            @Override
            public void run() {
                mapView.getMapToolbarLayout().addItem(param);
            }
        });
        return mapToolbarImageButton;
    }

    /**
     * Builds the button without attaching it. The tag holds the image resource id, and the
     * long-click listener is set only when it is not null.
     */
    protected ImageButton createImageButtonForMapToolbar(MapViewBase mapView, Integer buttonBackground, final int imageResourceId, boolean small,
                                               View.OnClickListener clickListener,
                                               View.OnLongClickListener longClickListener) {
        final ImageButton button = new ImageButton(mapView.getContext());
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundResource(buttonBackground == null ? R.drawable.tool_button_background_selector : buttonBackground);
        button.setImageResource(imageResourceId);
        button.setTag(imageResourceId);

        final Resources res = mapView.getResources();
        final int buttonSize = res.getDimensionPixelSize(small ? R.dimen.map_button_size_small : R.dimen.map_button_size_big);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        final int margin = res.getDimensionPixelSize(R.dimen.map_view_button_margin);
        params.setMargins(margin, margin, margin, margin);

        // 4 dp rounded up to whole pixels. At density 1.5 that is 6 px, and it is taken off all
        // four paddings to enlarge the image inside the fixed-size button.
        final int shiftUpPx = (int) Math.ceil(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, res.getDisplayMetrics())
        );

        button.setPadding(button.getPaddingLeft() - shiftUpPx, button.getPaddingTop()- shiftUpPx,
                button.getPaddingRight()- shiftUpPx, button.getPaddingBottom() - shiftUpPx);

        button.setLayoutParams(params);
        button.setOnClickListener(clickListener);
        if (longClickListener != null) {
            button.setOnLongClickListener(longClickListener);
        }

        return button;
    }


    /**
     * creates a new MultiImageButton and adds it to the MapToolbar given in the MapView parameter
     * @param mapView mapView whose toolbar receives the button and whose resources are used
     * @param layoutResource resource from which the MultiImageButton will be inflate
     * @param clickListener OnClickListener of the MultiImageButton. can be null.
     * @param switchListener MultiImageButton.MultiImageButtonSwitchListener of the MultiImageButton. can be null
     * @return the created button
     */
    public MultiImageButton addMultiImageButtonToMapToolbar(final MapViewBaseWithToolbar mapView, int layoutResource,
                                                            View.OnClickListener clickListener,
                                                            MultiImageButton.MultiImageButtonSwitchListener switchListener) {
        // The inflater comes from this tool's own map view, while padding and the toolbar come
        // from the mapView argument. Passing a different view mixes the two.
        final LayoutInflater inflater = (LayoutInflater)getMapView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final MultiImageButton multiImageButton = (MultiImageButton) inflater.inflate(layoutResource, null);
        if (clickListener != null) {
            multiImageButton.registerMultiImageClickListener(clickListener);
        }
        if (switchListener != null) {
            multiImageButton.registerMultiImageButtonSwitchListener(switchListener);
        }

        final int shiftUpPx = (int) Math.ceil(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        4, mapView.getResources().getDisplayMetrics())
        );
        // Only the vertical padding is reduced by the 4 dp shift; left and right padding are set
        // to zero.
        multiImageButton.setPadding(0, multiImageButton.getPaddingTop() - shiftUpPx, 0, multiImageButton.getPaddingBottom() - shiftUpPx);

        mapToolbarViews.add(multiImageButton);

        getMapView().runOnUiThread(new RunnableWithParam<ImageView>(multiImageButton) {
            @Override
            public void run() {
                mapView.getMapToolbarLayout().addItem(param);
            }
        });
        return multiImageButton;
    }

    /**
     * Removes the views right away on the calling thread, not on the UI thread. The list is
     * emptied even when no map view is attached, and a map view without a toolbar throws.
     */
    protected void clearToolbar() {
        final MapViewBase mapView = getMapView();
        if (mapView != null) {
            if (mapView instanceof MapViewBaseWithToolbar) {
                for (View v : mapToolbarViews) {
                    ((MapViewBaseWithToolbar) mapView).getMapToolbarLayout().removeItem(v);
                }
            } else {
                throw new IllegalStateException("Cannot clear toolbars on non MapViewToolbar instances");
            }
        }
        mapToolbarViews.clear();
    }

    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {
        // The scale bar is shown only in landscape, where there is room for it next to the
        // toolbar.
        if (mapView.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            setVisibilityOfScaleBar(true);
        } else {
            setVisibilityOfScaleBar(false);
        }

        if (mapView instanceof MapViewBaseWithToolbar) {
            // Every custom tool gets a small stop button that ends the tool. Subclasses call this
            // last so that it sits after their own buttons.
            addImageButtonToMapToolbar(((MapViewBaseWithToolbar)mapView), null, R.drawable.stop, true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopCustomTool();
                }
            }, null);
        } else
            throw new IllegalStateException("Cannot add toolbar items to non MapView instances");

        return true;
    }

    @Override
    protected void executeTool() {
        final MapViewBase mapView = getMapView();
        // Without a map view there is no toolbar and no scale bar to set.
        if (mapView != null) {
            addMapToolbarItems(mapView);
            if (mapView.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                setVisibilityOfScaleBar(true);
            } else {
                setVisibilityOfScaleBar(false);
            }
        }
    }

    @Override
    protected void finishTool() {
        // The magnifier is restored and the toolbar items removed after the base cleanup. The
        // scale bar of a map view is then always made visible again, whatever the orientation.
        super.finishTool();
        restoreMapMagnifier();
        final MapViewBase mapView = getMapView();
        if (mapView != null) {
            if (mapView instanceof MapViewBaseWithToolbar) {
                removeMapToolbarItems((MapViewBaseWithToolbar) mapView);
            } else {
                throw new IllegalStateException("Cannot execute tool on non MapView toolbar instances");
            }
        }

        this.setVisibilityOfScaleBar(true);
    }

    private void setVisibilityOfScaleBar(boolean isVisible) {
        // Once the tool is recycled it must no longer touch the map view; without one there is
        // no scale bar.
        if (!isRecycled() && getMapView() != null) {
        	getMapView().setVisibilityOfScaleBar(isVisible);
        }
    }

    /**
     * Both the removal and the clearing of the list run later on the UI thread, so the list is not
     * emptied when this returns.
     */
    protected void removeMapToolbarItems(final MapViewBaseWithToolbar mapView) {
        mapView.runOnUiThread(new Runnable() {
            public void run() {
                for (View v : mapToolbarViews) {
                    mapView.getMapToolbarLayout().removeItem(v);
                }
                mapToolbarViews.clear();
            }
        });
    }

    protected void restoreMapMagnifier() {
        final Intent restoreMagnifierBroadcast = new Intent("mapView:restoreMagnifier");
        getMapComponent().getLocalBroadcastManager().sendBroadcast(restoreMagnifierBroadcast);
    }

    protected final void showMapMagnifier() {
        final Intent magnifierUpdateBroadcast = new Intent("mapView:updateMagnifier");
        // Always switches the magnifier preview to the touch point. Use setMagnifierPreviewSource
        // for any other source.
        magnifierUpdateBroadcast.putExtra("magnifierPreviewSource", MapViewMagnifier.PreviewSource.TOUCH_POINT.toString());
        getMapComponent().getLocalBroadcastManager().sendBroadcast(magnifierUpdateBroadcast);
    }

    protected final void setMagnifierPreviewSource(MapViewMagnifier.PreviewSource source) {
        final Intent magnifierUpdateBroadcast = new Intent("mapView:updateMagnifier");
        magnifierUpdateBroadcast.putExtra("magnifierPreviewSource", source.toString());
        getMapComponent().getLocalBroadcastManager().sendBroadcast(magnifierUpdateBroadcast);
    }

    protected void stopCustomTool() {
        finish();
    }
}
