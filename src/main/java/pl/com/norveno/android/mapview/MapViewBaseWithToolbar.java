/*
 * Adds a main toolbar, a context toolbar and a map toolbar layout to the base map view, looking
 * each up by id in the constructor right after the base constructor runs. The map toolbar layout
 * and the main toolbar take turns: when the layout holds items it is shown and the main toolbar is
 * hidden, otherwise the reverse. This is worked out again on every item collection change and on
 * every controls state update made once the map component is initialized. The toolbars get a
 * reference to this map view only after the base late initialization succeeds, and recycle
 * releases each toolbar at most once.
 */
package pl.com.norveno.android.mapview;

import android.content.Context;
import android.util.AttributeSet;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.ContextToolbarView;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarView;

public abstract class MapViewBaseWithToolbar extends MapViewBase {

	private ToolbarView toolbarView;

	private MapToolbarLayout mapToolbarLayout;
	private ContextToolbarView contextToolbarView;

	public MapViewBaseWithToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		toolbarView = findViewById(R.id.map_view_toolbar);
		// The licence text is hidden only when the toolbar both shows no titles and is frozen; any
		// other combination shows it.
		if (toolbarView.getShowTitles() || !toolbarView.isFrozen()) {
			findViewById(R.id.map_view_licenceText).setVisibility(VISIBLE);
		} else {
			findViewById(R.id.map_view_licenceText).setVisibility(GONE);
		}

		mapToolbarLayout = findViewById(R.id.map_view_mapToolbarLayout);
		// The listener field is already set here, because field initializers run after the super
		// constructor returns and before the rest of this constructor body.
		mapToolbarLayout.setOnItemCollectionChangeListener(mapToolbarItemCollectionChangeListener);

		contextToolbarView = findViewById(R.id.map_view_contextToolbarView);
	}

	@Override
	public boolean lateInitialization() {
		// The toolbars are handed the map view only when the base reports success; on false they
		// are left untouched and false is passed on.
		if (super.lateInitialization()) {
			// setup toolbarView
			toolbarView.setMapView(MapViewBaseWithToolbar.this);

			// setup contextToolbarView
			contextToolbarView.setMapView(MapViewBaseWithToolbar.this);

			return true;
		}
		return false;
	}

	@Override
	protected void updateMapViewControlsState() {
		super.updateMapViewControlsState();

		// The main toolbar stays GONE until the map component is initialized, and the swap between
		// the two toolbars is only worked out once it may be shown.
		int visibility = mapComponent.isInitialized() ? VISIBLE : GONE;

		toolbarView.setVisibility(visibility);

		if (visibility == VISIBLE) {
			updateToolbarsVisibility();
		}
	}

	private CustomMapToolbar.OnItemCollectionChangeListener mapToolbarItemCollectionChangeListener = new CustomMapToolbar.OnItemCollectionChangeListener() {

		@Override
		public void onCollectionChange(CustomMapToolbar sender) {
			updateToolbarsVisibility();
		}
	};

	protected void updateToolbarsVisibility() {
		// Despite its name, this flag drives the map toolbar layout: a non-empty layout gives
		// layout VISIBLE and main toolbar GONE, and an empty one gives the opposite.
		boolean contextToolbarVisible = !mapToolbarLayout.isEmpty();
		mapToolbarLayout.setVisibility(contextToolbarVisible ? VISIBLE : GONE);
		toolbarView.setVisibility(contextToolbarVisible ? GONE : VISIBLE);
	}

	@Override
	public void recycle() {
		super.recycle();

		// The isRecycled checks let recycle be called more than once without recycling a toolbar
		// twice.
		if (!toolbarView.isRecycled()) {
			toolbarView.recycle();
		}
		if (!contextToolbarView.isRecycled()) {
			contextToolbarView.recycle();
		}
	}

	protected void refreshToolbarItems() { //call it when ToolbarItem state changes
		toolbarView.rebuildToolbarGridAdapter();
	}

	public ToolbarView getToolbarView() {
		return toolbarView;
	}

	public CustomMapToolbar getMapToolbarLayout() {
		return mapToolbarLayout;
	}
}
