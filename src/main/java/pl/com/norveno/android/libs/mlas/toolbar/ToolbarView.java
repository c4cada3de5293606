/*
 * A toolbar widget with two open/close buttons, one for the forest section and one for the map
 * section, above a grid of tool items that the factory builds for the attached map view's toolbar
 * set and the open section. The constructor loads the frozen flag, open section, single-column and
 * show-titles settings from AppProperties, and each setter writes its value back. Opening a
 * section goes through setOpenedSection, which saves the choice, refreshes the buttons, rebuilds
 * the adapter and slides the grid. No items appear until setMapView attaches a map view. After
 * recycle, setMapView throws.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import pl.com.norveno.android.analytics.AnalyticsEventLogger;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;

/**
 * Widok paska narzędzi podzielony na dwie sekcje (leśną i mapową).
 */
public class ToolbarView extends FrameLayout implements Recyclable {
	private static final boolean DEBUG = false;

	private static final String TAG = ToolbarView.class.getSimpleName();

	/**
	 * Length of the grid slide animations, in milliseconds.
	 */
	private static final int ANIMATION_DURATION = 200;
	/**
	 * Margin subtracted from the screen width before counting how many columns fit.
	 */
	private static final int LEFT_SIDE_MARGIN_DIP = 40;
	/**
	 * Gap added to each column's width, both when counting columns and when sizing the grid.
	 */
	private static final int HORIZONTAL_SPACING_DIP = 2;

	/**
	 * Background for the open/close buttons while frozen; it is null, so frozen buttons get no
	 * background drawable.
	 */
	private final Drawable frozenBackgroundDefault = null;

	/**
	 * Null until setMapView and again after recycle; most handlers return early while it is null.
	 */
	private MapViewBaseWithToolbar mapView = null;
	/**
	 * Replaced on each rebuild; it stays null until the first rebuild that has a map view.
	 */
	private ToolbarGridDataAdapter gridDataAdapter;
	private final GridView gridView;
	private final ImageButton forestTools;
	private final int forestToolsIcon;
	private final ImageButton mapTools;
	private final int mapToolsIcon;
	private final int toolbarBackgroundColor;
	private final AppProperties appProperties;
	/**
	 * These defaults are overwritten in the constructor from AppProperties.
	 */
	private boolean preferSingleColumn = true;
	private boolean recycled = false;
	private ToolbarSettingsDialog settingsDialog = null;
	private boolean showTitles = true;
	/**
	 * One instance serves both taps and long presses on grid items.
	 */
	private final OnItemAnyClickListener gridViewOnItemClickListener = new OnItemAnyClickListener();
	/**
	 * Registered on the map view. A press (ACTION_DOWN) on the map while a section is open and the
	 * toolbar is not frozen closes the toolbar and consumes the event. In every other case it
	 * returns false, so the map handles the touch.
	 */
	private final View.OnTouchListener mapViewOnTouchListener = new android.view.View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (!isFrozen() && isAboutToBeOpened() && (event.getAction() == MotionEvent.ACTION_DOWN)) {
				closeToolbarView();
				return true;
			}
			return false;
		}
	};
	private final PropertyChangeSupport propertyChangeSupport;
	private final ToolbarItemListFactory toolbarItemListFactory;
	/**
	 * While true, button taps, map touches and item clicks do not close an open section.
	 */
	private boolean frozen;
	/**
	 * Null means closed; otherwise it names the section whose items the grid shows.
	 */
	private ToolbarViewSection openedSection;
	private View.OnClickListener openCloseOnClickListener = new View.OnClickListener() {

		// Taps are ignored with no map view or while frozen. With a section open, any button
		// closes it; otherwise the button's id picks the section, and the selection-tools id also
		// opens FOREST_TOOLS.
		public void onClick(View v) {
			if (mapView == null) {
				return;
			}
			if (!isFrozen()) {
				if (isAboutToBeOpened()) {
					closeToolbarView();
				} else {
					int id = v.getId();
					if (id == R.id.toolbar_open_close_map_tools) {
						setOpenedSection(ToolbarViewSection.MAP_TOOLS);
					} else if (id == R.id.toolbar_open_close_forest_tools) {
						setOpenedSection(ToolbarViewSection.FOREST_TOOLS);
					} else if (id == R.id.toolbar_open_close_selection_tools) {
						setOpenedSection(ToolbarViewSection.FOREST_TOOLS);
					}
				}
			}
		}
	};
	private final AnalyticsEventLogger analyticsEventLogger;
	
	private View.OnLongClickListener openCloseOnLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v){
			// Long presses are always consumed, even with no map view, when nothing is shown.
			if (mapView == null) {
				return true;
			}
			showToolbarSettingsDialog();
			return true;		
		}
	};

	public ToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Fallback icons used when the layout attributes do not set them.
		final int defaultMapTools = R.drawable.map_menu_ext;
		final int defaultForestTools = R.drawable.forest_menu_ext;

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToolbarView);
		// -1 marks an attribute that is absent.
		int forestToolsIcon = typedArray.getResourceId(R.styleable.ToolbarView_forest_tools_icon, -1);
		int mapToolsIcon = typedArray.getResourceId(R.styleable.ToolbarView_map_tools_icon, -1);
		this.mapToolsIcon = mapToolsIcon != -1 ? mapToolsIcon : defaultMapTools;
		this.forestToolsIcon = forestToolsIcon != -1 ? forestToolsIcon : defaultForestTools;
		// Returns the TypedArray to the system; it must not be read after this.
		typedArray.recycle();

		this.toolbarBackgroundColor = getResources().getColor(R.color.toolbar_background_color);
		// 4 dip converted to pixels and rounded up; at density 1.5 this gives 6 px.
		toolbarIconPadding = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
				getResources().getDisplayMetrics()));
			
		appProperties = AppProperties.getInstance();
		propertyChangeSupport = new PropertyChangeSupport(this);
		toolbarItemListFactory = ToolbarItemListFactory.getInstance();
		this.frozen = appProperties.getToolbarFrozen();
		// An empty saved string becomes null through valueOfOrNull, so the toolbar starts closed.
		this.openedSection = ToolbarViewSection.valueOfOrNull(appProperties.getToolbarOpenedSection());
		this.preferSingleColumn = appProperties.getToolbarPreferSingleColumn();
		this.showTitles = appProperties.getToolbarShowTitles();
		this.analyticsEventLogger = new AnalyticsEventLogger(context);


		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with this view as root and attached, so the returned view is this FrameLayout.
		View view = inflater.inflate(R.layout.toolbar_layout, this);

		forestTools = view.findViewById(R.id.toolbar_open_close_forest_tools);
		forestTools.setOnClickListener(openCloseOnClickListener);
		forestTools.setOnLongClickListener(openCloseOnLongClickListener);

		mapTools = view.findViewById(R.id.toolbar_open_close_map_tools);
		mapTools.setOnClickListener(openCloseOnClickListener);
		mapTools.setOnLongClickListener(openCloseOnLongClickListener);

		gridView = view.findViewById(R.id.toolbar_grid_view);
		gridView.setOnItemClickListener(gridViewOnItemClickListener);
		gridView.setOnItemLongClickListener(gridViewOnItemClickListener);

		// With no map view yet, hasItemsInSection is false, so a closed toolbar hides both
		// buttons. A restored open section shows only its own button.
		updateOpenCloseButtons();
		updateGridViewColumnProperties();
		// With no map view, the slide uses an item count of 1.
		updateToolbarGridVisibility(null);

	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public boolean getPreferSingleColumn() {
		return preferSingleColumn;
	}

	public boolean getShowTitles() {
		return showTitles;
	}

	public boolean isFrozen() {
		return frozen;
	}

	/**
	 * True as soon as a section is set, before its opening animation ends.
	 */
	public boolean isAboutToBeOpened() {
		return openedSection != null;
	}

	public boolean isRecycled() {
		return recycled;
	}

	/**
	 * The recycled flag is set first and never cleared, so later rebuilds return early and
	 * setMapView throws.
	 */
	public void recycle() {
		this.recycled = true;
		if (settingsDialog != null) {
			settingsDialog.dismiss();
		}
		if (mapView != null) {
			this.mapView.removeOnTouchListener(mapViewOnTouchListener);
			this.mapView = null;
		}
	}
	
	/**
	 * Button padding in pixels, set in the constructor.
	 */
	int toolbarIconPadding;

	/**
	 * Needs a map view: when none is attached, or the view is recycled, it returns early. With no
	 * open section, the items come from the factory with a null section.
	 */
	public void rebuildToolbarGridAdapter() {
		if (isRecycled() || mapView == null) {
			return;
		}
		// The open section may be null, in which case the factory gets null.
		List<ToolbarItem> toolbarItems = toolbarItemListFactory.getMapToolbarItems(
				mapView.getToolbarSet(), openedSection, getContext());
		gridDataAdapter = new ToolbarGridDataAdapter(getContext(), toolbarItems);
		gridView.setAdapter(gridDataAdapter);
		// Called after the adapter is set because the grid width depends on the item count.
		updateGridViewColumnProperties();
		// Button visibility depends on which sections now have items.
		updateOpenCloseButtonsVisibility();
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Does nothing when the value is unchanged, so no event fires. Otherwise it saves the value,
	 * relays out the grid, redraws the items and reports !value as the old value.
	 */
	public void setPreferSingleColumn(boolean value) {
		if (preferSingleColumn != value) {
			preferSingleColumn = value;
			appProperties.setToolbarPreferSingleColumn(value);
			updateGridViewColumnProperties();
			if(gridDataAdapter != null)
				gridDataAdapter.notifyDataSetChanged();
			propertyChangeSupport.firePropertyChange(PropertyName.PreferSingleColumn, !value, value);
		}
	}

	/**
	 * Moves the touch listener from the old map view to the new one, then rebuilds. Passing null
	 * detaches the listener and keeps the old adapter, since the rebuild returns early. Passing
	 * the same value does nothing.
	 */
	public void setMapView(MapViewBaseWithToolbar value) {
		if (isRecycled()) {
			throw new IllegalStateException("This operation is forbidden in recycled state.");
		}
		if(mapView != value) {
			if(mapView != null) {
				mapView.removeOnTouchListener(mapViewOnTouchListener);
			}
			mapView = value;
			if(mapView != null) {
				mapView.addOnTouchListener(mapViewOnTouchListener);
			}
			rebuildToolbarGridAdapter();
		}
	}

	public void setShowTitles(boolean value) {
		if (showTitles != value) {
			showTitles = value;
			appProperties.setToolbarShowTitles(value);
			updateGridViewColumnProperties();
			if(gridDataAdapter != null)
				gridDataAdapter.notifyDataSetChanged();
			propertyChangeSupport.firePropertyChange(PropertyName.ShowTitles, !value, value);
			// The map's licence text is hidden only when frozen with titles off; otherwise it is
			// shown.
			if(frozen && !getShowTitles()){
				mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.GONE);
			}else{
				mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.VISIBLE);
			}
		}
	}



	/**
	 * Sets the column width, column count, background and the grid's own width from the two
	 * display settings and the adapter's item count.
	 */
	private void updateGridViewColumnProperties() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int itemWidthDip;
		// Without titles, items take the map button size on a transparent background. With titles,
		// the width resource depends on single-column mode and the toolbar colour is used.
		if (!showTitles) {
			itemWidthDip = getResources().getInteger(R.integer.map_button_size);
			gridView.setBackground(new ColorDrawable(Color.TRANSPARENT));
		} else if (preferSingleColumn) {
			itemWidthDip = getResources().getInteger(R.integer.toolbar_item_single_column_with_title_column_width_dip);
			gridView.setBackgroundColor(toolbarBackgroundColor);
		} else {
			itemWidthDip = getResources().getInteger(R.integer.toolbar_item_title_visible_column_width_dip);
			gridView.setBackgroundColor(toolbarBackgroundColor);
		}
		int itemWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemWidthDip,
				displayMetrics);
		gridView.setColumnWidth(itemWidthPx);

		// Column count is determined according to dimensions of client area.
		int leftSideMargin = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LEFT_SIDE_MARGIN_DIP,
				displayMetrics));
		int drawableWidth = displayMetrics.widthPixels - leftSideMargin;
		int spacingPx = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HORIZONTAL_SPACING_DIP,
				displayMetrics));
		int numColumns;
		if (preferSingleColumn) {
			numColumns = 1;
		} else {
			// Example: a 1080 px screen at density 3 leaves 1080 - 120 = 960 px; with 80 dip items
			// (240 px) and 6 px spacing, 960 / 246 gives 3 columns.
			numColumns = drawableWidth / (itemWidthPx + spacingPx);
		}
		gridView.setNumColumns(numColumns);
		
		int itemsInList;
		if (gridDataAdapter != null)
			itemsInList = gridDataAdapter.getCount();
		else 
			itemsInList = 1;
		// The grid never gets wider than its items. With 2 items and 3 columns the width is 2 *
		// 246 = 492 px, and an empty adapter gives width 0.
		int columnCount = (itemsInList <= numColumns) ? itemsInList : numColumns;
		
		
		// Copies the current params and overrides only the width.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(gridView.getLayoutParams());
		layoutParams.width = (columnCount) * (itemWidthPx + spacingPx);
		gridView.setLayoutParams(layoutParams);
	}

	/**
	 * Freezing keeps the open section and redraws the buttons with the frozen background.
	 * Unfreezing closes any open section, otherwise it just redraws the buttons. Items are redrawn
	 * at the end because their backgrounds depend on the frozen flag.
	 */
	void toggleIsFrozen() {
		frozen = !frozen;
		appProperties.setToolbarFrozen(frozen);
		if (frozen) {
			updateOpenCloseButtons();
			// As in setShowTitles, the licence text is hidden only when frozen with titles off.
			if(!getShowTitles()){
				mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.GONE);
			}else{
				mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.VISIBLE);
			}
			
		} else {
			if (isAboutToBeOpened()) {
				// close
				closeToolbarView();
			} else {
				// update on/off buttons
				updateOpenCloseButtons();
			}
			//show licence text
			mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.VISIBLE);
		}
		gridDataAdapter.notifyDataSetChanged();
		
	}

	private void updateOpenCloseButtons() {
		// An open toolbar shows the "down" icons; a closed one shows the configured or default
		// icons.
		if (isAboutToBeOpened()) {
			forestTools.setImageResource(R.drawable.toolbar_forest_tools_down);
			mapTools.setImageResource(R.drawable.toolbar_common_tools_down);
		} else {
			forestTools.setImageResource(forestToolsIcon);
			mapTools.setImageResource(mapToolsIcon);
		}
		// Backgrounds are refreshed on every call because they depend on the frozen flag.
		forestTools.setBackground(getOpenCloseBackgroundDrawable());
		mapTools.setBackground(getOpenCloseBackgroundDrawable());

		// Padding is applied after setBackground, since setting a background can replace padding
		// with the drawable's own.
		forestTools.setPadding(toolbarIconPadding, toolbarIconPadding, toolbarIconPadding, toolbarIconPadding);
		mapTools.setPadding(toolbarIconPadding, toolbarIconPadding, toolbarIconPadding, toolbarIconPadding);
		
		updateOpenCloseButtonsVisibility();
	}

	private void updateOpenCloseButtonsVisibility() {
		// While open, only the open section's button is visible, so it serves as the close button.
		if (isAboutToBeOpened()) {
			forestTools.setVisibility(toVisibility(ToolbarViewSection.FOREST_TOOLS == openedSection));
			mapTools.setVisibility(toVisibility(ToolbarViewSection.MAP_TOOLS == openedSection));
		} else {
			// While closed, each button shows only if its section has items. Visibility is
			// compared first so an unchanged button is not set again.
			if (forestTools.getVisibility() != toVisibility(hasItemsInSection(ToolbarViewSection.FOREST_TOOLS))) {
				forestTools.setVisibility(toVisibility(hasItemsInSection(ToolbarViewSection.FOREST_TOOLS)));
			}
			if (mapTools.getVisibility() != toVisibility(hasItemsInSection(ToolbarViewSection.MAP_TOOLS))) {
				mapTools.setVisibility(toVisibility(hasItemsInSection(ToolbarViewSection.MAP_TOOLS)));
			}
		}
	}

	private boolean hasItemsInSection(ToolbarViewSection section) {
		if (mapView == null) {
			return false;
		}
		// Asks the factory for a fresh list on each call.
		List<ToolbarItem> items = toolbarItemListFactory.getMapToolbarItems(mapView.getToolbarSet(), section, getContext());
		return items.size() > 0;
	}

	private void updateToolbarGridVisibility(final Animation.AnimationListener l) {

		// Looked up in this view's own hierarchy.
		View toolbarGrid = findViewById(R.id.map_view_toolbar);

		int itemsInList = 1;
		if (mapView != null)
			itemsInList = toolbarItemListFactory.getMapToolbarItems(mapView.getToolbarSet(), openedSection, getContext())
					.size();

		float y = getResources().getDimension(R.dimen.toolbar_open_close_button_height);
		if (isAboutToBeOpened()) {
			// Opening starts the grid its height times the item count below its place and slides
			// it up to 0. For example, with a 100 px height and 3 items it starts 300 px down.
			TranslateAnimation wrapper = new TranslateAnimation(0, 0, toolbarGrid.getHeight() * itemsInList, 0);
			if(l != null)
				wrapper.setAnimationListener(l);
			wrapper.setDuration(ANIMATION_DURATION);
			toolbarGrid.startAnimation(wrapper);
		} else {
			// Closing slides the grid down by its height less the button height.
			TranslateAnimation wrapper = new TranslateAnimation(0, 0, 0, toolbarGrid.getHeight() - y);
			if(l != null)
				wrapper.setAnimationListener(l);
			wrapper.setDuration(ANIMATION_DURATION);
			toolbarGrid.startAnimation(wrapper);
		}		
	}

	private Drawable getOpenCloseBackgroundDrawable() {
		if (isFrozen()) {
			return frozenBackgroundDefault;
		} else {
			return getResources().getDrawable(R.drawable.toolbar_openclose_background_layerlist);
		}
	}

	private void showToolbarSettingsDialog() {
		// Any earlier dialog is dismissed first, so this view shows at most one.
		if (settingsDialog != null) {
			settingsDialog.dismiss();
		}
		settingsDialog = new ToolbarSettingsDialog(this);
		settingsDialog.showDialog();
	}

	/**
	 * Zamknij widok toolbara
	 */
	public void closeToolbarView() {
		setOpenedSection(null);
	}

	private void setOpenedSection(ToolbarViewSection value) {
		// Does nothing for the current value, so no event fires.
		if (openedSection == value) {
			return;
		}
		ToolbarViewSection oldValue = openedSection;
		openedSection = value;
		// Saved as the enum name, or "" for closed, which valueOfOrNull reads back as null.
		appProperties.setToolbarOpenedSection(value == null ? "" : value.toString());
		updateOpenCloseButtons();
		
		if(openedSection == null) {//need to rebuild adapter on closing animation end (item click mostly)
			updateToolbarGridVisibility(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					rebuildToolbarGridAdapter();
				}
			});
			
		} else {
			// When opening, the adapter is rebuilt first, so the new section's items slide in.
			rebuildToolbarGridAdapter();
			updateToolbarGridVisibility(null);
		}
		// Fired after the state and UI are updated, with the previous and new section.
		propertyChangeSupport.firePropertyChange(PropertyName.OpenedSection, oldValue, openedSection);
	}

	private static int toVisibility(boolean visible) {
		return visible ? View.VISIBLE : View.GONE;
	}

	private class OnItemAnyClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			if (mapView == null)
				return;
			
			ToolbarItem toolbarItem = (ToolbarItem) parent.getItemAtPosition(position);
			// Section label for the analytics event; it stays empty when no section is open.
			String section = "";
			if(openedSection != null){
				if(openedSection.equals(ToolbarViewSection.MAP_TOOLS)){
					section = "Menu podręczne mapy";
				}else{
					section = "Menu podręczne leśne";
				}
			}
			
			// Closes the toolbar before starting the tool, unless frozen.
			if (!isFrozen() && isAboutToBeOpened()) {
				closeToolbarView();
			}
			// Every clicked item must implement MapToolStarter; anything else throws
			// IllegalStateException.
			if (toolbarItem instanceof MapToolStarter) {
				MapToolStarter mapToolStarter = (MapToolStarter) toolbarItem;
				mapToolStarter.startMapTool(mapView.getMapComponent());
				
				analyticsEventLogger.logItemSelected(toolbarItem.titleResId, section);
			} else {
				throw new IllegalStateException(String.format("Toolbar item (%s) hasn't MapToolStarter implementation.",
						toolbarItem.getToolName()));
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (mapView == null)
				return false;
			// Without visible titles, a long press shows the item's title as a short toast and
			// consumes the event. Otherwise it returns false so the grid handles it.
			if (!showTitles) {
				ToolbarItem toolbarItem = (ToolbarItem) parent.getItemAtPosition(position);
				Toast.makeText(getContext(), toolbarItem.titleResId, Toast.LENGTH_SHORT).show();
				return true;
			}
			return false;
		}
	}

	private class ToolbarGridDataAdapter extends ArrayAdapter<ToolbarItem> {
		public ToolbarGridDataAdapter(Context context, List<ToolbarItem> objects) {
			super(context, R.layout.toolbar_grid_item, R.id.toolbar_grid_item_title, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reused rows keep their views in the tag holder, so child lookups happen only when a
			// row is inflated.
			ToolbarItem item = getItem(position);

			ToolbarGridItemView toolbarGridItemView;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.toolbar_grid_item, parent, false);
				ImageView imageView = convertView.findViewById(R.id.toolbar_grid_item_image);
				TextView titleView = convertView.findViewById(R.id.toolbar_grid_item_title);
				TextView titleShadowView = convertView.findViewById(R.id.toolbar_grid_item_title_shadow);
				toolbarGridItemView = new ToolbarGridItemView(imageView, titleView, titleShadowView);
				convertView.setTag(toolbarGridItemView);
			} else {
				toolbarGridItemView = (ToolbarGridItemView) convertView.getTag();
			}

			// setup image and title of convertView
			toolbarGridItemView.image.setImageResource(item.imageResId);
			// Titles are set only when shown; the whole title container is hidden otherwise.
			if (getShowTitles()) {
				toolbarGridItemView.title.setText(item.titleResId);
				toolbarGridItemView.titleShadow.setText(item.titleResId);
			}

			// The map-button style is used only when open, frozen and without titles.
			if (isAboutToBeOpened() && isFrozen() && !getShowTitles()) {
				toolbarGridItemView.image.setBackgroundResource(R.drawable.map_button_background_selector);
			} else {
				toolbarGridItemView.image.setBackgroundResource(R.drawable.tool_button_background_selector);
			}
			
			// hide title/titleShadow when it is necessary
			((ViewGroup) toolbarGridItemView.title.getParent()).setVisibility((getShowTitles()) ? VISIBLE : GONE);

			return convertView;
		}
	}

	/**
	 * Property names passed to firePropertyChange, so listeners can filter events by name.
	 */
	public static class PropertyName {
		public static final String Frozen = "Frozen";
		public static final String PreferSingleColumn = "PreferSingleColumn";
		public static final String OpenedSection = "OpenedSection";
		public static final String ShowTitles = "ShowTitles";
	}

	/**
	 * Holder for a grid row's child views, stored as the row's tag.
	 */
	private static class ToolbarGridItemView {
		public final ImageView image;
		public final TextView title;
		public final TextView titleShadow;

		public ToolbarGridItemView(ImageView image, TextView title, TextView titleShadow) {
			super();
			this.image = image;
			this.title = title;
			this.titleShadow = titleShadow;
		}
	}


}
