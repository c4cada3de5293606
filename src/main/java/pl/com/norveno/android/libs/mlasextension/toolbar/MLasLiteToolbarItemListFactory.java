/*
 * Supplies the toolbar item lists for the map view, chosen by the visible screen and the toolbar
 * section. Screen 2 gets a single zoom item in both the context list and the map list, while other
 * screens get fuller lists. The public section-based method dispatches to the map list or the
 * forest list, and the forest list depends on the current selection held by the MapComponent
 * singleton. Each call builds new item instances. The lists returned by the overrides are
 * fixed-size or immutable, so callers cannot add to them.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.libs.mlas.toolbar.GotoPointToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureAreaToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureLineToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.RemoveSelectionToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToFullExtentToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToOneKmExtentToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasLiteToolbarItemListFactory extends ToolbarItemListFactory {

    /**
     * Compared with the selection's searchType to tell whether the current selection came from the
     * address forest search dialog.
     */
    private static final String ADDRESS_FOREST_DIALOG_SEARCH_TYPE = "address_forest_search_form_dialog";
    /**
     * Shared instance; the class keeps no state of its own beyond constants.
     */
    public static final MLasLiteToolbarItemListFactory INSTANCE  = new MLasLiteToolbarItemListFactory();

    @Override
    public List<ToolbarItem> getContextToolbarItems(int currentVisibleScreen, Context context) {

        // screen 2 is the measurement tab
        if (2 == currentVisibleScreen) {
            return Collections.singletonList((ToolbarItem) new ZoomToOneKmExtentToolbarItem());
        } else {
            return Arrays.asList(
                    new MeasureLineToolbarItem(),
                    new MeasureAreaToolbarItem(),
                    new MLasProForestInfoToolbarItem(),
                    new ObjectIdentificationToolbarItem(),
                    new PathFinderToolbarItem(),
                    new GotoPointToolbarItem(),
                    new ZoomToOneKmExtentToolbarItem());
        }
    }

    @Override
    public List<ToolbarItem> getMapToolbarItems(int currentVisibleScreen, ToolbarViewSection toolbarViewSection, Context context) {
        List<ToolbarItem> toolbarItems = new ArrayList<>();

        // A null section, or any section other than MAP_TOOLS and FOREST_TOOLS, yields an empty
        // mutable list.
        if (toolbarViewSection == null) {
            return toolbarItems;
        }

        switch (toolbarViewSection) {
            case MAP_TOOLS:
                toolbarItems = this.getMapToolbarItems(currentVisibleScreen, context);
                break;
            case FOREST_TOOLS:
                toolbarItems = this.getForestToolbarItems(currentVisibleScreen);
                break;
        }

        return toolbarItems;
    }


    @Override
    protected List<ToolbarItem> getMapToolbarItems(int currentVisibleScreen, Context context) {
        if (2 == currentVisibleScreen) {
            return Collections.singletonList((ToolbarItem) new ZoomToFullExtentToolbarItem());
        }

        // Unlike the context list, this one leads with the measurement and coordinate tools.
        return Arrays.asList(
                new MLasProMeasurementToolbarItem(),
                new MLasProCoordToolbarItem(),
                new MeasureLineToolbarItem(),
                new MeasureAreaToolbarItem(),
                new GotoPointToolbarItem(),
                new ObjectIdentificationToolbarItem(),
                new PathFinderToolbarItem(),
                new ZoomToFullExtentToolbarItem());
    }

    @Override
    protected List<ToolbarItem> getForestToolbarItems(int currentVisibleScreen) {

        // currentVisibleScreen is ignored here. The checks run in order, so getSelectionInfo is
        // dereferenced only after the null check; when the selection came from the address forest
        // search dialog, RemoveSelectionToolbarItem takes the second slot that the address search
        // item holds otherwise.
        if (MapComponent.getInstance().getSelectionLayerManager().isSelectionEmpty() ||
                MapComponent.getInstance().getSelectionLayerManager().getSelectionInfo() == null ||
                !MapComponent.getInstance().getSelectionLayerManager().getSelectionInfo().searchType.equals(ADDRESS_FOREST_DIALOG_SEARCH_TYPE)) {
            return Arrays.asList(
                    new MLasProForestInfoToolbarItem(),
                    new MLasProAddressForestSearchToolbarItem(),
                    new MLasProForestInfoSearchToolbarItem(),
                    new MLasProNotesListToolbarItem(),
                    new MLasProRecommendationListToolbarItem(),
                    new MLasProSketchesToolbarItem());

        } else {
            return Arrays.asList(
                    new MLasProForestInfoToolbarItem(),
                    new RemoveSelectionToolbarItem(),
                    new MLasProForestInfoSearchToolbarItem(),
                    new MLasProNotesListToolbarItem(),
                    new MLasProRecommendationListToolbarItem(),
                    new MLasProSketchesToolbarItem());
        }
    }
}
