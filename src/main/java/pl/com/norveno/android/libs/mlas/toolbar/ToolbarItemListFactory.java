/*
 * Builds the lists of items for the context toolbar and for each map toolbar section, chosen by
 * toolset type. One replacement instance can be registered once, and subclasses can override the
 * protected list builders. Every call creates new item objects, so lists are never shared between
 * callers.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.mapview.MapComponent;

public class ToolbarItemListFactory {

    /**
     * Toolset codes; any value other than PREVIEW_MAP_TOOLSET gets the full regular lists.
     */
    public static final int REGULAR_MAP_TOOLSET = 1;
    public static final int PREVIEW_MAP_TOOLSET = 2;

    public static final ToolbarItemListFactory DEFAULT_INSTANCE = new ToolbarItemListFactory();
    /**
     * Stays null until registerInstance is called; getInstance does not fall back to
     * DEFAULT_INSTANCE.
     */
    private static ToolbarItemListFactory instance = null;

    public static synchronized ToolbarItemListFactory getInstance() {
        return instance;
    }

    /**
     * Allows a single registration: a second call throws IllegalStateException, even with the same
     * object. Registering null leaves the slot empty, so a later call still succeeds.
     */
    public static synchronized void registerInstance(ToolbarItemListFactory newInstance) {
        if (instance != null) {
            throw new IllegalStateException("Instance cannot be registered twice.");
        }
        instance = newInstance;
    }

    protected ToolbarItemListFactory() {
    }

    public List<ToolbarItem> getContextToolbarItems(int mapToolsType, Context context) {
        if (PREVIEW_MAP_TOOLSET == mapToolsType) {
            return Collections.<ToolbarItem>singletonList(new ZoomToOneKmExtentToolbarItem());
        }

        // Arrays.asList gives a fixed-size list and singletonList an immutable one, so callers
        // cannot add or remove items.
        return Arrays.<ToolbarItem>asList(
                new MeasureLineToolbarItem(),
                new MeasureAreaToolbarItem(),
                new GotoPointToolbarItem(),
                new ZoomToOneKmExtentToolbarItem()
                );
    }

    public List<ToolbarItem> getMapToolbarItems(int mapToolsType, ToolbarViewSection section, Context context) {
        ArrayList<ToolbarItem> result = new ArrayList<ToolbarItem>();
        // Returning early avoids the switch, which would throw NullPointerException on a null
        // enum.
        if (section == null) {
            return result;
        }

         switch (section) {
            case MAP_TOOLS:
                return getMapToolbarItems(mapToolsType, context);
            case FOREST_TOOLS:
                return getForestToolbarItems(mapToolsType);
            // Sections without their own items get the empty list created above.
            default:
                return result;
        }
    }

    protected List<ToolbarItem> getMapToolbarItems(int mapToolsType, Context context) {
        if (PREVIEW_MAP_TOOLSET == mapToolsType) {
            return Collections.<ToolbarItem>singletonList(new ZoomToFullExtentToolbarItem());
        }

        return Arrays.<ToolbarItem>asList(
                new MeasureLineToolbarItem(),
                new MeasureAreaToolbarItem(),
                new GotoPointToolbarItem(),
                new ZoomToFullExtentToolbarItem()
                );
    }

    protected List<ToolbarItem> getForestToolbarItems(int mapToolsType) {
        // Selection state is read from the MapComponent singleton on each call. The forest section
        // therefore holds zoom-to-selection and remove-selection only while something is selected,
        // and is empty otherwise; mapToolsType does not affect it.
        if (!MapComponent.getInstance().getSelectionLayerManager().isSelectionEmpty()) {
            return Arrays.<ToolbarItem>asList(
                    new ZoomToSelectionToolbarItem(),
                    new RemoveSelectionToolbarItem()
            );
        } else {
            return new ArrayList<ToolbarItem>();
        }
    }

    private boolean isMTaksItemVisible(Context context) {
        return false;
    }
}
