/*
 * Shows a table in a ListView. A separate header container holds one text cell per column, and
 * each list row is a horizontal LinearLayout built by the inner TableGridAdapter, with a divider
 * view between cells, so column c sits at child index 2c. Column widths live in TableGridColumn
 * objects, in pixels divided by the scaled density. The adjust methods only ever widen them, from
 * header text and from rows passed to addAll, and adjustRowSize turns them back into fixed pixel
 * widths and weights. The adapter reads the view's columns, checked-row ids, per-id colors and
 * bold ids on every getView. Setting columns through the adapter builds the header and attaches
 * the adapter, so it has to come before addAll.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.R;

public class TableGridView extends ListView {
	
	/**
	 * Background modes used in getView: NONE keeps the default selector, INCREMENT colors rows by
	 * position, and SELECTED uses the color stored for the row's id in mSelectedColors.
	 */
	public static final int ROW_COLOR_MODE_NONE = 0;
	public static final int ROW_COLOR_MODE_INCREMENT = 1;
	public static final int ROW_COLOR_MODE_SELECTED = 2;
	
	private ViewGroup mHeaderContainer = null;
	/**
	 * Optional footer whose children are sized like a row, with cells at even indexes, whenever
	 * columns are set; nothing here adds views to it.
	 */
	private ViewGroup mFooterContainer = null;
	private TableGridColumn[] mColumns = null;
	private int mColumnCount = 0;
	/**
	 * Sum of the stored column widths, used as the denominator of each cell's layout weight in
	 * adjustRowSize.
	 */
	private float mColumnsWidth = 0.0f;
	/**
	 * When true, createHeader leaves header cells at their inflated sizes instead of fixing their
	 * widths.
	 */
	private boolean mAutoColumnWidth = false;
	/**
	 * Enables an extra trailing row holding a More button while fewer items are loaded than the
	 * adapter's total count.
	 */
	private boolean mMoreButton = false;
	/**
	 * Ids from getItemId of rows whose checkbox is drawn checked; toggleRowSelection keeps each id
	 * at most once.
	 */
	private ArrayList<String> mSelectedRows = new ArrayList<String>();
	private int mRowColorMode = ROW_COLOR_MODE_NONE;
	/**
	 * Row id to background color: filled in INCREMENT mode and read in SELECTED mode, so a row can
	 * keep the color it was given by position.
	 */
	private HashMap<String,Integer> mSelectedColors = new HashMap<String,Integer>();
	private static final String TAG = TableGridView.class.getSimpleName();
	/**
	 * Eight background colors, cycled by row position modulo the array length.
	 */
	public static final int[] ROW_COLORS = new int[] {
		Color.rgb(182, 224, 137), Color.rgb(255, 255, 133), Color.rgb(219, 175, 131),
		Color.rgb(215, 255, 135), Color.rgb(133, 194, 255), Color.rgb(230, 230, 230),
		Color.rgb(255, 198, 140), Color.rgb(215, 179, 227)
		};

    /**
     * Header cell id that gets the sort icon; -1 means no icon. Ids equal child indexes, so column
     * c has id 2c.
     */
    private int controlID = -1;
    private int drawableID = -1;
    /**
     * Ids compared with getSelectionItemId; when the list is non-empty, matching rows are drawn
     * bold and all others normal.
     */
    private List<String> boldItemId = null;
	
	public TableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getmColumnCount() {
		return mColumnCount ;
	}
	
	public TableGridColumn[] getmColumns(){
		return mColumns;
	}
	
	/**
	 * Only stores the values; the icon appears the next time createHeader runs, from setColumns or
	 * replaceRolumns. Example: to mark the second column, pass id 2.
	 */
	public void setSortIcon(int id, int drawableId){
		this.controlID = id;
		this.drawableID = drawableId;


	}
	
 
 	
	/**
	 * Object holding the selection state across rotation.
	 */
	public static class SavedState extends BaseSavedState {
	    /**
	     * In onSaveInstanceState both fields are assigned the view's own list and map.
	     */
	    private ArrayList<String> selectedRows;
	    private HashMap<String,Integer> selectedColors;
	    
	    public static final Parcelable.Creator<SavedState> CREATOR
	            = new Parcelable.Creator<SavedState>() {
	    	@Override
		    public SavedState createFromParcel(Parcel in) {
		        return new SavedState(in);
		    }
	    	@Override
		    public SavedState[] newArray(int size) {
		        return new SavedState[size];
		    }
	    };
	    
	    SavedState(Parcelable superState) {
	        super(superState);
	    }
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			// The write order, rows then colors, must match the read order in the parcel
			// constructor.
			dest.writeStringList(selectedRows);
			dest.writeSerializable(selectedColors);
		}
		
		@Override
		public String toString() {
			return "TableGridView.SavedState{"
					+ Integer.toHexString(System.identityHashCode(this))
					+ " selectedRows=" + selectedRows.toString()
					+ " selectedColors=" + selectedColors.entrySet().toArray().toString()
					+ "}";
		}
		
		private SavedState(Parcel in) {
	        super(in);
	        // readStringList fills an existing list, so an empty one is created first.
	        selectedRows = new ArrayList<String>(); 
	        in.readStringList(selectedRows);
	        selectedColors = (HashMap<String,Integer>) in.readSerializable();
	    }
	};
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// With no checked rows only the ListView state is returned, so the colors map is not saved
		// either and restore keeps the current fields.
		if(mSelectedRows.size() > 0) {
			SavedState ss = new SavedState(superState);
			ss.selectedRows = this.mSelectedRows;
			ss.selectedColors = this.mSelectedColors;
			Log.d(TAG, "State saved: " + ss.toString());
			return ss;
		} else {
			return superState;
		}
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if(!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// The collections are replaced rather than filled, so a list obtained earlier from
		// getSelectedRows may no longer be the one in use.
		this.mSelectedRows = ss.selectedRows;
		this.mSelectedColors = ss.selectedColors;
		Log.d(TAG, "State restored: " + ss.toString());
	}

	/**
	 * Creates and inflates header cells for all columns, with dividers between them.
	 * 
	 * @param headerContainer container view with horizontal orientation
	 * @return the header container filled with cells and dividers
	 */
	private View createHeader(ViewGroup headerContainer) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each cell is inflated and attached, then reached at child index 2c because a divider
		// follows every cell but the last. For three columns the children are cell, divider, cell,
		// divider, cell.
		for (int i = 0; i < mColumnCount; i++) {
			inflater.inflate(R.layout.tablegrid_header_cell, headerContainer, true);	
			((TextView)headerContainer.getChildAt(i > 0 ? i*2 : i)).setText(mColumns[i].getHeaderText());
			((TextView)headerContainer.getChildAt(i > 0 ? i*2 : i)).setId(i>0 ? i*2 : i);
			if(controlID > -1){
				if(((TextView)headerContainer.getChildAt(i > 0 ? i*2 : i)).getId() == controlID){
					((TextView)headerContainer.getChildAt(i > 0 ? i*2 : i)).setCompoundDrawablesWithIntrinsicBounds(drawableID, 0, 0, 0);
				}
			}
			// add divide between columns if it is not last one
			if (i < mColumnCount - 1) {
				inflater.inflate(R.layout.tablegrid_cell_divider, headerContainer, true);
			}
		}
		
		// In manual mode the columns may first widen to fit the header text, and then the header
		// cells are pinned to those widths.
		if (!mAutoColumnWidth) {
			adjustColumnWidths(headerContainer);
			adjustRowSize(headerContainer);
		}
		
		return headerContainer;
	}
	
	/**
	 * Adjust column widths for single row
	 */
	
	private void adjustColumnWidths(ViewGroup row) {
		// The sum is rebuilt from zero because widths can grow inside the loop.
		mColumnsWidth = 0.0f;
		for (int i = 0; i < mColumnCount; i++) {
			TextView cell = (TextView)row.getChildAt(i > 0 ? i*2 : i);
			TableGridColumn column = mColumns[i];
			// A measure spec of 0 is UNSPECIFIED, so the cell reports the width its text needs.
			cell.measure(0, 0);	
			// Example: 120 px at density 2 gives 60, which replaces a column width of 50 but not
			// one of 80.
			float cellWidth =  (float)(cell.getMeasuredWidth() / mScale);
			if (cellWidth > column.getWidth()) {
				// cell text is wider than width param in xml
				column.setWidth(cellWidth);
			}
			
			mColumnsWidth += column.getWidth();
		}
	}
	
	private <T> void adjustColumnWidths(Paint textPaint, int innerPaddingLeft, int innerPaddingRight) {
		// Expects the list's adapter to be the TableGridAdapter itself, which setColumns and
		// replaceRolumns install.
		TableGridAdapter<T> adapter = (TableGridAdapter<T>)getAdapter();
		// Leaves out the More row. With 10 items, a total of 25 and the button on, getCount is 11
		// and only 10 rows are measured.
		int rowsCount = mMoreButton && (((adapter.getCount() - 1) < adapter.mTotalCount)) ? adapter.getCount() - 1 : adapter.getCount();
		Rect rect = new Rect();
		
		for (int row = 0; row < rowsCount; row++) {
		    T item = adapter.getItem(row);
			
			// The subclass turns each item into cell strings, at least one per column.
			String[] data = adapter.prepareData(item);
			
			for (int col = 0; col < mColumnCount; col++) {
				// A null cell never widens its column.
				if (data[col] == null) {
				    continue;
				}

				TableGridColumn column = mColumns[col];
				float columnWidth = column.getWidth();
				
				String text = data[col];
		        textPaint.getTextBounds(text, 0, text.length(), rect);
				
				// Only the text bounds are scaled; the paddings are added as they are. Example: 90
				// px bounds at scale 1.5 with paddings 4 and 4 give 68.
				float textWidth = rect.width() / mScale + innerPaddingLeft + innerPaddingRight;
				
				if (textWidth > columnWidth) {
					// cell text is wider than width param in xml
					column.setWidth(textWidth);
				}
			}
		}
		// The header is re-measured and re-sized so it follows the widened data columns.
		if(mHeaderContainer != null){
			adjustColumnWidths(mHeaderContainer);
			adjustRowSize(mHeaderContainer);
		}
	}
	
	/**
	 * Adjust row's cells sizes (calculated in em) 
	 * @param row Parent container
	 */
	private void adjustRowSize(ViewGroup row) {
		// Converts each stored width back to pixels and pins the cell to that width.
		for (int i = 0; i < mColumnCount; i++) {
			TextView cell = (TextView)(row.getChildAt(i > 0 ? i*2 : i));
			TableGridColumn column = mColumns[i];
			float cellWidth = column.getWidth() * mScale;
			
			// Adding 0.5 before truncation rounds to the nearest pixel, so 33.6 becomes 34.
			cell.setMinWidth((int)(cellWidth + 0.5f));
			cell.setMaxWidth((int)(cellWidth + 0.5f));
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)cell.getLayoutParams();
			// The weight is the cell's pixel width over the sum of stored widths. With widths 50
			// and 100 at scale 2, the first cell gets 100/150. The cell's params must be
			// LinearLayout params.
			params.weight = cellWidth / mColumnsWidth;
		}
	}
	
	/********************** Getters and setters *********************/
	
	public ArrayList<String> getSelectedRows() {
		// Returns the list getView reads, so changes show when rows are next bound.
		return mSelectedRows;
	}

	public void setSelectedRows(ArrayList<String> selectedRows) {
		this.mSelectedRows = selectedRows;
	}

	public HashMap<String,Integer> getSelectedColors() {
		return mSelectedColors;
	}

	public void setSelectedColors(HashMap<String,Integer> selectedColors) {
		this.mSelectedColors = selectedColors;
	}

	public int getRowColorMode() {
		return mRowColorMode;
	}

	/**
	 * Expects one of the ROW_COLOR_MODE_ constants; any other value falls through to the default
	 * background.
	 */
	public void setRowColorMode(int rowColorMode) {
		this.mRowColorMode = rowColorMode;
	}

	
	/********************** Public methods *********************/
	
	/**
	 * Callback used for "More..." row click handling
	 */
	public static interface OnMoreClickListener {
		/**
		 * Called when "More..." row has been clicked with number of table rows.
		 * 
		 * @param itemCount Number of rows currently in list.
		 */
		void moreClicked(int itemCount);
	}
	
	/**
	 * Column holder object. Simple POJO. 
	 */
	public static class TableGridColumn {
		
		private String mHeaderText;
		/**
		 * Pixels divided by scaled density; widened by the adjust methods and converted back in
		 * adjustRowSize.
		 */
		private float mWidth;
		/**
		 * When true, cells in this column start bold when their row is first built.
		 */
		private boolean mHightlight = false;
		/**
		 * Applied as the text gravity of each newly built row cell.
		 */
		private int mGravity = Gravity.LEFT;
		
		public TableGridColumn(String headerText, float width) {
			this.mHeaderText = headerText;
			this.mWidth = width;
		}
		
		public TableGridColumn(String headerText, float width, boolean highlighted) {
			this(headerText, width);
			this.mHightlight = highlighted;
		}
		
		public TableGridColumn(String headerText, float width, boolean highlighted, int gravity) {
			this(headerText, width);
			this.mHightlight = highlighted;
			this.mGravity = gravity;
		}
		
		public String getHeaderText() {
			return mHeaderText;
		}
		
		public void setHeaderText(String text) {
			this.mHeaderText = text;
		}
		
		public float getWidth() {
			return mWidth;
		}
		
		public void setWidth(float Width) {
			this.mWidth = Width;
		}
		
		public boolean isHighlighted() {
			return mHightlight;
		}
		
		public void setHighlight(boolean highlight) {
			this.mHightlight = highlight;
		}
		
		public int getGravity() {
			return mGravity;
		}
		
		public void setGravity(int gravity) {
			this.mGravity = gravity;
		}
		
	}

	/**
	 * Custom adapter for creating TableGridView rows.
	 * 
	 * @param <T> Data model type.
	 */
	public abstract class TableGridAdapter<T> extends ArrayAdapter<T> {
		/**
		 * The adapter is an inner class, so it is created from a TableGridView instance and uses
		 * that view's fields. Field initializers run after the super constructor, so the adapter's
		 * context is already set here.
		 */
		private final LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private OnMoreClickListener mOnMoreClickListener;
		/**
		 * Total number of items available. The More row appears only while fewer are stored; it
		 * stays 0 until setTotalCount is called.
		 */
		private int mTotalCount;
		/**
		 * Position of the highlighted row, or -1 for none.
		 */
		private int highlightedItem = -1;

		/**
		 * Constructor. Row views are created in {@link TableGridAdapter#getView(int, View, ViewGroup)}.
		 * When items are selectable, a click toggles the highlighted row.
		 * 
		 * @param context
		 */
		public TableGridAdapter(Context context) {
			// The layout id is given to ArrayAdapter, but getView inflates its own rows.
			super(context, R.layout.tablegrid_row);

			// This runs during construction, before a subclass's own field initializers, so an
			// override that reads subclass fields sees default values. The listener replaces any
			// item click listener already on the view.
			if(isItemSelectable()){
				TableGridView.this.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Clicking the highlighted row clears the highlight; clicking any other
						// row moves it there.
						if(highlightedItem == position) highlightedItem = -1;
						else highlightedItem = position;
						notifyDataSetChanged();
					}
				});
			}
		}
		
		/**
		 * Set more click listener
		 * 
		 * @param moreClickListener
		 */
		public void setOnMoreClickListener(OnMoreClickListener moreClickListener) {
			this.mOnMoreClickListener = moreClickListener;
		}

		/**
		 * Set an item, that should be highlighted in the list
		 *
		 * @param item
		 */
		public void setHighlightedItem(int item){
			// Redraws so the pressed background moves to the new position; -1 clears it.
			this.highlightedItem = item;
			notifyDataSetChanged();
		}

		/**
		 * Return a highlighted item
		 *
		 * @return position of the highlighted item, -1 if none
		 */
		public int getHighlightedItem(){
			return highlightedItem;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled More button is not a LinearLayout, so it is never reused as a row.
			LinearLayout rowLayout = convertView instanceof LinearLayout ? (LinearLayout)convertView : null;
			
			// The last position is the More row only while stored items are fewer than the total.
			// For 10 of 25 the count is 11, and position 10 shows the button.
			if (mMoreButton && (position == getCount() - 1) && (super.getCount() < mTotalCount)) {
				Button moreButton = (Button)mInflater.inflate(R.layout.tablegrid_more, null);
				moreButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (null != mOnMoreClickListener) {
							// Passes the number of real items, 10 in that example.
							mOnMoreClickListener.moreClicked(getCount() - 1);
						}
					}
				});
				return moreButton;
			}
			
			// Cells are built only for a new row; a recycled LinearLayout is assumed to already
			// have the current columns, and cell sizes are applied to every row.
			if (null == rowLayout) {
				rowLayout = (LinearLayout)mInflater.inflate(R.layout.tablegrid_row, null);
				
				// create empty columns with dividers
				for (int col = 0; col < mColumnCount; col++) {
					TableGridColumn column = mColumns[col];
					// In a choice mode the first column gets a checkable cell, which later code
					// casts to CheckBox.
					if (col == 0 && getChoiceMode() != CHOICE_MODE_NONE) {
						mInflater.inflate(R.layout.tablegrid_row_cell_checkable, rowLayout, true);
					} else {
						mInflater.inflate(R.layout.tablegrid_row_cell, rowLayout, true);
					}
					
					TextView cell = (TextView)rowLayout.getChildAt(col > 0 ? col*2 : col);
					if (column.isHighlighted()) {
						cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
					}
					cell.setGravity(column.getGravity());
					
					// Add divide between columns if it's requested
					if (col < mColumnCount - 1) {
						mInflater.inflate(R.layout.tablegrid_cell_divider, rowLayout, true);
					}
				}
				
			}
			// Sizes are applied to new and recycled rows alike, so every row follows the current
			// column widths.
			adjustRowSize(rowLayout);
			
			Object item = getItem(position);
			String[] data = prepareData((T)item);
			String itemId = getItemId((T)item);
			
			// Example: position 9 takes ROW_COLORS[1].
			int color = ROW_COLORS[position % ROW_COLORS.length];
			if(mRowColorMode == ROW_COLOR_MODE_INCREMENT) {
				/* Set a ROW_COLORS row background given the position */
				rowLayout.setBackground(createBackgroudSelector(color));
			} else if(mRowColorMode == ROW_COLOR_MODE_SELECTED && mSelectedColors.containsKey(itemId)) {
				// Uses the color saved for this row id, for instance one recorded earlier in
				// INCREMENT mode.
				rowLayout.setBackground(createBackgroudSelector(mSelectedColors.get(itemId)));
			} else {
				/* Set a default background */
				rowLayout.setBackgroundResource(R.drawable.tablegrid_row_background_selector);
			}

			// With a non-empty bold list, matching rows become bold and the others are reset to
			// normal, so a recycled row does not keep bold text.
			if(boldItemId != null && boldItemId.size() != 0 && boldItemId.contains(getSelectionItemId((T)item))) { 
				for(int col = 0; col < mColumnCount; col++) {
					TextView cell = (TextView)rowLayout.getChildAt(col > 0 ? col*2 : col);
					cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
				}
			} else if(boldItemId != null && boldItemId.size() != 0) {
				for(int col = 0; col < mColumnCount; col++) {
					TextView cell = (TextView)rowLayout.getChildAt(col > 0 ? col*2 : col);
					cell.setTypeface(null, Typeface.NORMAL);
				}
			}
			// This runs after the color is chosen, so the highlighted row's pressed background
			// wins.
			if(isItemSelectable() && position == highlightedItem){
				rowLayout.setBackgroundResource(R.drawable.tablegrid_row_background_pressed);
			}
			
			
			for (int col = 0; col < mColumnCount; col++) {
				
				TextView cell = (TextView)rowLayout.getChildAt(col > 0 ? col*2 : col);
				// The data array needs at least mColumnCount entries.
				cell.setText(data[col]);
				
				// Set row checked if it is in list of selected rows
				if (col == 0 && getChoiceMode() != CHOICE_MODE_NONE) {
					CheckBox checkBox = (CheckBox)cell;
					// The checked state is set from mSelectedRows on every bind, since a recycled
					// checkbox keeps its previous state.
					if (mSelectedRows.contains(itemId)) {
						checkBox.setChecked(true);
					} else {
						checkBox.setChecked(false);
					}
					if(mRowColorMode == ROW_COLOR_MODE_INCREMENT) {
						// Records the position color under the row id, so SELECTED mode can later
						// show the same color.
						mSelectedColors.put(itemId, color);
					}
				}
			}
			
			return rowLayout;
		}

		/**
		 * A StateListDrawable uses the first entry whose states match. So pressed wins over
		 * checked, and the empty state set must come last as the fallback.
		 */
		private StateListDrawable createBackgroudSelector(int color) {
			Drawable pressedDrawable = getResources().getDrawable(R.drawable.tablegrid_row_background_pressed);
			Drawable selectedDrawable = getResources().getDrawable(R.drawable.tablegrid_row_background_selected);
			Drawable normalDrawable = new ColorDrawable(color);
			
			StateListDrawable stateSelector = new StateListDrawable();
			stateSelector.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
			stateSelector.addState(new int[]{android.R.attr.state_checked}, selectedDrawable);
			stateSelector.addState(new int[]{}, normalDrawable);
			
			return stateSelector;
		}
		
		/********************** Public methods *********************/
		
		/**
		 * Replace columns headers and redraw component view.
		 * 
		 * @param columns New headers.
		 */
		public void replaceRolumns(TableGridColumn[] columns) {
			// The width sum is restarted and the header's old cells are removed before
			// createHeader adds new ones.
			mColumns = columns;
			mColumnCount = columns.length;
			mColumnsWidth = 0.0f;
			for (TableGridColumn column : columns) {
				mColumnsWidth += column.getWidth();
			}
			
			if (null != mHeaderContainer) {
				mHeaderContainer.removeAllViews();
				createHeader(mHeaderContainer);
			}
			if (null != mFooterContainer) {
				adjustRowSize(mFooterContainer);
			}

			// Attaching the adapter again makes the list rebuild its rows with the new columns.
			setAdapter(TableGridAdapter.this);
		}
		
		/**
		 * Set columns headers and redraw component view.
		 * 
		 * @param columns New headers.
		 */
		public void setColumns(TableGridColumn[] columns) {
			// Adds to the current width sum and header children without clearing them first.
			mColumns = columns;
			mColumnCount = columns.length;
			for (TableGridColumn column : columns) {
				mColumnsWidth += column.getWidth();
			}
			
			if (null != mHeaderContainer) {
				createHeader(mHeaderContainer);
			}
			if (null != mFooterContainer) {
				adjustRowSize(mFooterContainer);
			}
			
			setAdapter(TableGridAdapter.this);
		}
		
		@Override
		public void addAll(Collection<? extends T> collection) {
			// Items are stored first so the width pass below measures them too.
			super.addAll(collection);
				// A throwaway row cell supplies the text paint and paddings that real cells use.
				TextView tempCell = (TextView)mInflater.inflate(R.layout.tablegrid_row_cell, null);
				adjustColumnWidths(
						tempCell.getPaint(),
						tempCell.getPaddingLeft(),
						tempCell.getPaddingRight());
		}

		@Override
		public int getCount() {
			// One extra position for the More row while not all items are loaded.
			if (mMoreButton && super.getCount() < mTotalCount) {
				return super.getCount() + 1;
			}
			return super.getCount(); 
		}
		
		public void setTotalCount(int totalCount) {
			mTotalCount = totalCount;
		}
		
		/********************** Abstract and hook methods *********************/
		
		/**
		 * Prepare data item for inflation.
		 * 
		 * @param data Item to inflate
		 * @return Title cells text.
		 */
		protected abstract String[] prepareData(T data);
		
		/**
		 * The default null gives every row the same id for checked state and colors; override it
		 * to tell rows apart.
		 */
		protected String getItemId(T data) {
			return null;
		}
		
		/**
		 * Override it to return true to enable click-to-highlight; it is read once, in the
		 * constructor.
		 */
		protected boolean isItemSelectable(){
			return false;
		}
		protected String getSelectionItemId(T data) {
			return null;
		}
	}
	
	/********************** Logic of toggling row selection *********************/
	
	/**
	 * Set current row as selected if it is not yet and remove from selected if it is.
	 * 
	 * @param id
	 */
	public void toggleRowSelection(String id) {
		// Ids are matched with equals; invalidateViews rebinds the visible rows so their
		// checkboxes follow the new state.
		if (mSelectedRows.contains(id)) {
			mSelectedRows.remove(id);
		} else {
			mSelectedRows.add(id);
		}
		invalidateViews();
	}

	/********************** Getters and setters for  *********************/
	
	public void setHeaderContainer(ViewGroup headerContainer) {
		// Set it before the columns, or no header is built.
		mHeaderContainer = headerContainer;
	}
	
	public ViewGroup getmHeaderContainer(){
		return mHeaderContainer;
	}
	
	public void setFooterContainer(ViewGroup footerContainer) {
		mFooterContainer = footerContainer;
	}
	
	public boolean isAutoColumnWidth() {
		return mAutoColumnWidth;
	}

	public void setAutoColumnWidth(boolean autoColumnWidth) {
		// Read in createHeader, so set it before the columns.
		this.mAutoColumnWidth = autoColumnWidth;
	}
	
	public boolean isMoreButton() {
		return mMoreButton;
	}
	
	public void setMoreButton(boolean mMoreButton) {
		this.mMoreButton = mMoreButton;
	}

	/**
	 * Pixels per width unit: stored widths are multiplied by it for layout, and measured pixels
	 * are divided by it.
	 */
	private float mScale = getResources().getDisplayMetrics().scaledDensity;
	
	public List<String> getBoldedItemId(){
		return this.boldItemId;
	}
	/**
	 * Stores the reference; every getView reads it.
	 */
	public void setBoldedItemId(List<String> boldItem){
		this.boldItemId = boldItem;
	}
}
