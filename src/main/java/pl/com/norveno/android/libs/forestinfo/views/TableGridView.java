/*
 * Shows rows of a ListView as a table with a header and footer, fixed column widths, optional
 * checkboxes, row colouring and a "more" row for paging. The nested adapter builds each row from a
 * TableGridColumn array and prepareData strings. Columns are attached by setColumns or
 * replaceRolumns, which also sets this adapter on the list. Column widths are kept divided by
 * scaledDensity and only ever grow: header text widens them when the header is built, and row text
 * widens them in addAll. The selected row ids and their colours live in the view, are read by the
 * adapter and survive state saving.
 */
package pl.com.norveno.android.libs.forestinfo.views;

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

import pl.com.norveno.android.libs.forestinfo.R;

/**
 * 
 * Widok {@link ListView} wyświetlajacy wiersze w postaci tabeli.
 *
 * Architektura obiektowa widoku TableGridView obejmuje dwa elementy. 
 * Jeden z nich zbiera dane i tworzy wiersze. 
 * Drugi, jest odpowiedzialny za wygląd wiersza i kolumn. 
 * 
 * 
 */
public class TableGridView extends ListView {

	private static final String TAG = TableGridView.class.getSimpleName();

	/**
	 * Values for mRowColorMode, read in getView: INCREMENT paints each row a palette colour by
	 * position, SELECTED paints only rows that have an entry in mSelectedColors, and any other
	 * value uses the default background selector.
	 */
	public static final int ROW_COLOR_MODE_NONE = 0;
	public static final int ROW_COLOR_MODE_INCREMENT = 1;
	public static final int ROW_COLOR_MODE_SELECTED = 2;

	/**
	 * Palette used cyclically by position, so position 10 with eight colours takes index 2.
	 */
	public static final int[] ROW_COLORS = new int[]{
		Color.parseColor("#FFF59D"),
		Color.parseColor("#80DEEA"),
		Color.parseColor("#FFAB91"),
		Color.parseColor("#CE93D8"),
		Color.parseColor("#C5E1A5"),
		Color.parseColor("#B0BEC5"),
		Color.parseColor("#ef9a9a"), 
		Color.parseColor("#9FA8DA")
	};
	
	/**
	 * Optional outside rows whose cell views are sized to match the columns; the header is filled
	 * by createHeader, while the footer is only resized.
	 */
	private ViewGroup mHeaderContainer = null;
	private ViewGroup mFooterContainer = null;
	/**
	 * mColumnCount mirrors mColumns.length and is set together with it; every cell lookup in this
	 * file loops up to it.
	 */
	private TableGridColumn[] mColumns = null;
	private int mColumnCount = 0;
	/**
	 * Sum of the column widths, in pixels divided by scaledDensity; adjustRowSize divides by it to
	 * get layout weights.
	 */
	private float mColumnsWidth = 0f; 
	
    private boolean mAutoColumnWidth = false;
    private boolean mMoreButton = false;

    /**
     * Ids of the rows whose checkbox is checked, matched against getItemId of each item in
     * getView.
     */
    private ArrayList<String> mSelectedRows = new ArrayList<String>();
    private int mRowColorMode = 0;;
    /**
     * Row id to background colour; in INCREMENT mode getView records each shown row's colour here,
     * and in SELECTED mode it is the only source of colour.
     */
    private HashMap<String, Integer> mSelectedColors = new HashMap<String, Integer>();
    /**
     * Factor between stored column widths and pixels.
     */
    private float mScale = getResources().getDisplayMetrics().scaledDensity;
    /**
     * Default -1 means no header cell gets the sort icon.
     */
    private int controlID = -1;
    private int drawableID = -1;
    /**
     * Ids compared with getSelectionItemId; when this list is non-empty, getView sets matching
     * rows bold and others normal.
     */
    private List<String> boldItemId = null;
              
    /**
     * Only takes effect the next time createHeader runs, as when columns are set or replaced.
     */
    public void setSortIcon(int controlID, int drawableID){
    	this.controlID = controlID;
    	this.drawableID = drawableID;
    }
    
	public TableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TableGridView(Context context, AttributeSet attrs, Integer defStyle) {
		super(context, attrs, defStyle); 
	}
	
	/**
	 * A SavedState is produced only when some row is selected; otherwise the plain list state is
	 * returned and restoring leaves the current selection and colours untouched.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		if (mSelectedRows.size() > 0) {
			SavedState ss = new SavedState(superState);
			ss.selectedRows = mSelectedRows;
			ss.selectedColors = mSelectedColors;
			Log.d(TAG, "State saved: "+ss.toString());
			return ss;
		}
		return superState;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());
		mSelectedRows = ss.selectedRows;
		mSelectedColors = ss.selectedColors;
		Log.d(TAG, "State restored: "+ss.toString());
    }
	
	/**
	 * Klasa przechowująca architekturę widoku TableGridView. 
	 */
	static public class TableGridColumn {
		
		//nazawa kolumny
		private String mHeaderText;
		//szerokość kolumny
		private float mWidth;
		//wyróżnienie (pogrubienie)
		private boolean mHightlight = false;
		//wyrównywanie
		private int mGravity = Gravity.LEFT;

		public TableGridColumn(String headerText, float width) {
			mHeaderText = headerText;
			mWidth = width;
		}
		
		public TableGridColumn(String headerText, float width, boolean highlight) {
			this(headerText, width);
			mHightlight = highlight;
		}

		/**
		 * Calls the two-argument constructor, so the width and header text are set before
		 * highlight and gravity.
		 */
		public TableGridColumn(String headerText, float width, boolean highlight, int gravity) {
			this(headerText, width);
			mHightlight = highlight;
			mGravity = gravity;
		}

		public String getHeaderText() {
			return mHeaderText;
		}

		public void setHeaderText(String headerText) {
			mHeaderText = headerText;
		}

		public float getWidth() {
			return mWidth;
		}

		public void setWidth(float width) {
			mWidth = width;
		}

		public boolean isHighlighted() {
			return mHightlight;
		}

		public void setHighlight(boolean hightlight) {
			mHightlight = hightlight;
		}

		public int getGravity() {
			return mGravity;
		}

		public void setGravity(int gravity) {
			mGravity = gravity;
		}
	}

	/**
	 * Cells are appended with a divider after each one except the last, so cell i sits at child
	 * index 2i; every lookup in this file relies on that layout.
	 */
	private View createHeader(ViewGroup container) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < mColumnCount; i++) {
			inflater.inflate(R.layout.forestinfo_tablegrid_header_cell, container, true);
			((TextView)(container.getChildAt((i > 0) ? (i * 2) : i)) ).setText( mColumns[i].getHeaderText() );
			// Only the cell whose view id equals controlID gets drawableID as a left compound
			// drawable.
			if(controlID > -1){
				if(((TextView)(container.getChildAt((i > 0) ? (i * 2) : i))).getId() ==  this.controlID)
					((TextView)(container.getChildAt((i > 0) ? (i * 2) : i))).setCompoundDrawablesWithIntrinsicBounds(this.drawableID, 0, 0, 0);
			}
			if (i < mColumnCount - 1)
				inflater.inflate(R.layout.forestinfo_tablegrid_cell_divider, container, true);
		}
		// With auto width on, header cells keep their layout widths and the column widths are not
		// widened by header text.
		if (!mAutoColumnWidth) {
			adjustColumnWidths(container);
			adjustRowSize(container);
		}
		return container;
	}

	/**
	 * Measures each header cell at its natural size (spec 0 is UNSPECIFIED) and widens the column
	 * when the text needs more, then totals the widths into mColumnsWidth.
	 */
	private void adjustColumnWidths(ViewGroup container) {
		TextView colView; 
		TableGridColumn column;	
		float textWidth;

		mColumnsWidth = 0f;
		for (int i = 0; i < mColumnCount; i++) {
			colView = (TextView)(container.getChildAt((i > 0) ? (i * 2) : i));
			column = mColumns[i];
			colView.measure(0, 0);
			// Pixels are divided by scaledDensity to match the units of column widths: 90 px at
			// scale 1.5 becomes 60.
			textWidth = colView.getMeasuredWidth() / mScale;
			if (textWidth > column.getWidth())
				column.setWidth(textWidth);
			mColumnsWidth += column.getWidth();
		}
	}

	/**
	 * Widens columns to fit data text measured with the row cell paint, then resizes the header so
	 * it lines up with the rows.
	 */
	private <T> void adjustColumnWidths(Paint paint, int paddingLeft, int paddingRight) {
		TableGridAdapter<T> adapter = (TableGridAdapter<T>)getAdapter();
		// With the more button on and the count minus one below the total, the last position is
		// left out, because getCount added it for the button and it has no item for prepareData.
		int itemCount = (mMoreButton && (adapter.getCount() - 1 < adapter.mTotalCount)) ? 
				adapter.getCount() - 1 : adapter.getCount();
		TableGridColumn column;	
		float width;
		Rect bounds = new Rect();
		for(int i = 0; i < itemCount; i++) {
			String[] values = adapter.prepareData(adapter.getItem(i));
			for(int j = 0; j < mColumnCount; j++) {
				if (values[j] == null)
					continue;
				column = mColumns[j];
				width = column.getWidth();
				paint.getTextBounds(values[j], 0, values[j].length(), bounds); 
				// Only the text bounds are scaled down; the cell paddings are added to the result
				// as they are.
				float textWidth = bounds.width() / mScale + paddingLeft + paddingRight;
				if (textWidth > width) {
					column.setWidth(textWidth);
				}
			}
		}
		
		if (mHeaderContainer != null) {
			adjustColumnWidths(mHeaderContainer);
			adjustRowSize(mHeaderContainer);
		}
	}

	/**
	 * Fixes each cell to its column width, rounded to the nearest pixel, e.g. width 60 at scale
	 * 1.5 gives 90 px as both min and max width.
	 */
	private void adjustRowSize(ViewGroup container) {
		TextView colView; 
		TableGridColumn column;	
		int cellWidth;	
		for (int i = 0; i < mColumnCount; i++) {
			colView = (TextView)(container.getChildAt((i > 0) ? (i * 2) : i));
			column = mColumns[i];
			cellWidth = (int)(0.5f + column.getWidth() * mScale);
			colView.setMinWidth(cellWidth);
			colView.setMaxWidth(cellWidth);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)colView.getLayoutParams();
			// Weight is the scaled column width over mColumnsWidth, so it needs mColumnsWidth
			// above zero and the cell inside a LinearLayout.
			params.weight = column.getWidth() * mScale / mColumnsWidth;
		}
	}

	/**
	 * Returns the field itself, so changes made by the caller are seen by getView.
	 */
	public ArrayList<String> getSelectedRows() {
		return mSelectedRows;
	}

	public void setSelectedRows(ArrayList<String> mSelectedRows) {
		this.mSelectedRows = mSelectedRows;
	}

	public HashMap<String, Integer> getSelectedColors() {
		return mSelectedColors;
	}

	public void setSelectedColors(HashMap<String, Integer> mSelectedColors) {
		this.mSelectedColors = mSelectedColors;
	}
	
	public int getRowColorMode() {
		return mRowColorMode;
	}

	public void setRowColorMode(int mRowColorMode) {
		this.mRowColorMode = mRowColorMode;
	}

	/**
	 * Adds the id if absent and removes it if present; invalidateViews redraws the visible rows so
	 * their checkboxes follow.
	 */
	public void toggleRowSelection(String id) {
		if (mSelectedRows.contains(id))
			mSelectedRows.remove(id);
		else
			mSelectedRows.add(id);
		invalidateViews();
	}
	
	/**
	 * Only adds, so calling it twice leaves the row selected.
	 */
	public void toggleRowSelectionSelected(String id) {
		if (!mSelectedRows.contains(id))
			mSelectedRows.add(id);
		invalidateViews();
	}

	public void setHeaderContainer(ViewGroup headerContainer) {
		mHeaderContainer = headerContainer;
	}

	public void setFooterContainer(ViewGroup footerContainer) {
		mFooterContainer = footerContainer;
	}

	public boolean isAutoColumnWidth() {
		return mAutoColumnWidth;
	}

	public void setAutoColumnWidth(boolean autoColumnWidth) {
		mAutoColumnWidth = autoColumnWidth;
	}
   
    public boolean isMoreButton() {
		return mMoreButton;
	}

	public void setMoreButton(boolean moreButton) {
		mMoreButton = moreButton;
	}

	/**
	 * An inner class that reads and writes the view's column, selection and width fields, so it
	 * must be created for a particular TableGridView.
	 */
	public abstract class TableGridAdapter<T> extends ArrayAdapter<T> {

		private final LayoutInflater mInflater;
        private OnMoreClickListener mOnMoreClickListener;
		private int mTotalCount;
		/**
		 * Position drawn with the pressed background when isItemSelectable is true; -1 means none.
		 */
		private int highlightedItem = -1;

		public void setOnMoreClickListener(OnMoreClickListener listener) {
	        mOnMoreClickListener = listener;
		}

		/**
		 * Create a new TableGridAdapter.
		 * @param context Current context.
		 */
		public TableGridAdapter(Context context) {
			super(context, R.layout.forestinfo_tablegrid_row);
			mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Called from the constructor, so an override runs before the subclass's own field
			// initialisers. The listener is set on the enclosing list; clicking the highlighted
			// row again clears it.
			if (isItemSelectable()) {
				setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (highlightedItem == position)
							highlightedItem = -1;
						else
							highlightedItem = position;
						notifyDataSetChanged();
					}
				});
			}
		}
		
		/**
		 * The default null id makes every row share one id in the selection and colour lookups.
		 */
		protected String getItemId(T item) {
			return null;
		}
		
		@Override
		public void addAll(Collection<? extends T> collection) {
		   super.addAll(collection);
		   // A detached row cell is inflated only to borrow its text paint and paddings for
		   // measuring the new data.
		   TextView textView = (TextView)mInflater.inflate(R.layout.forestinfo_tablegrid_row_cell, null);
		   adjustColumnWidths(textView.getPaint(), textView.getPaddingLeft(), textView.getPaddingRight());
		}
		
		/**
		 * Must return at least mColumnCount strings, one per column in column order; null entries
		 * are skipped when measuring widths.
		 */
		protected abstract String[] prepareData(T item);
		
		protected boolean isItemSelectable() {
			return false;
		}

		public void setHighlightedItem(int position) {
			highlightedItem = position;
			notifyDataSetChanged();
		}
		
		public int getHighlightedItem() {
			return highlightedItem;
		}
		
		protected String getSelectionItemId(T item) {
			return null;
		}
		
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only LinearLayout views are reused, so a recycled more button is never refilled as a
			// data row.
			ViewGroup row = (convertView instanceof LinearLayout) ? (LinearLayout)convertView
				: null;
			// jeśli jest przycisk "więcej" 
			if (mMoreButton && (position == getCount() - 1) && (super.getCount() < mTotalCount)) {
				// A fresh button is inflated each time; its click reports getCount() - 1, which
				// equals the number of loaded items, i.e. the index after the last loaded element.
				Button more = (Button)mInflater.inflate(R.layout.forestinfo_tablegrid_more, null);
				more.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						if (mOnMoreClickListener != null)
							mOnMoreClickListener.moreClicked(getCount() - 1);
					}
				});
				return more;
			}
			if (row == null) {
				// Create new row
				row = (LinearLayout)mInflater.inflate(R.layout.forestinfo_tablegrid_row, null);
				// The first cell uses the checkable layout in choice mode, which getView later
				// casts to CheckBox.
				for (int i = 0; i < mColumnCount; i++) {
					TableGridColumn column = mColumns[i];
					// pierwsza komórka z polem wyboru, gdy lista jest w trybie zaznaczania
					if ((i == 0) && (getChoiceMode() != ListView.CHOICE_MODE_NONE))
						mInflater.inflate(R.layout.forestinfo_tablegrid_row_cell_checkable, row, true);
					else
						mInflater.inflate(R.layout.forestinfo_tablegrid_row_cell, row, true);
					TextView cell = (TextView)(row.getChildAt((i > 0) ? (i * 2) : i)); 
	
					if (column.isHighlighted())
							cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
					cell.setGravity(column.getGravity());
					if (i < mColumnCount - 1)
						mInflater.inflate(R.layout.forestinfo_tablegrid_cell_divider, row, true);
				}
				// Widths are applied only when the row is created; reused rows keep the sizes they
				// were given earlier.
				adjustRowSize(row);
			}
			T dataItem = getItem(position);
			String[] rowData = prepareData(dataItem);
			// rowId is the key into both mSelectedRows and mSelectedColors.
			String rowId = getItemId(dataItem);
			int rowColor = ROW_COLORS[position % ROW_COLORS.length];

			// The default selector resource is set in the last branch so reused rows lose the
			// colour from their previous position.
			if(mRowColorMode == ROW_COLOR_MODE_INCREMENT) {
				row.setBackground(createBackgroudSelector(rowColor));
			} else if(mRowColorMode == ROW_COLOR_MODE_SELECTED && mSelectedColors.containsKey(rowId)) {
				row.setBackground(createBackgroudSelector(mSelectedColors.get(rowId)));
			} else {
				row.setBackgroundResource(R.drawable.forestinfo_tablegrid_row_background_selector);
			}
			
			// Nothing changes while boldItemId is null or empty. Otherwise a non-matching row is
			// reset to the normal typeface, which clears bold left on a reused view.
			if(boldItemId == null || boldItemId.size() == 0 || !boldItemId.contains(getSelectionItemId(dataItem))){
				if(boldItemId != null && boldItemId.size() != 0){
					for (int i = 0; i < mColumnCount; i++) {
						TextView cell = (TextView)(row.getChildAt((i > 0) ? (i * 2) : i));
						cell.setTypeface(null, Typeface.NORMAL);
					}
					adjustRowSize(row);
				}
			}else if(boldItemId != null && boldItemId.size() != 0){
				// A matching row has every cell set bold, and the widths are applied again after
				// the typeface change.
				if(boldItemId.contains(getSelectionItemId(dataItem))){
					for (int i = 0; i < mColumnCount; i++) {
						TextView cell = (TextView)(row.getChildAt((i > 0) ? (i * 2) : i));
						cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
					}
					adjustRowSize(row);
				}
			}
			
			// Runs after the colour logic, so the highlighted row's pressed background replaces
			// any row colour.
			if (isItemSelectable() && position == highlightedItem) {				
				row.setBackgroundResource(R.drawable.forestinfo_tablegrid_row_background_pressed);
			}
			// Fill the row
			for (int i = 0; i < mColumnCount; i++) {
				TextView cell = (TextView)(row.getChildAt((i > 0) ? (i* 2) : i));
				cell.setText(rowData[i]);
				// First cell holds the selection checkbox in choice mode
				if (i == 0 && getChoiceMode() != ListView.CHOICE_MODE_NONE) {
					// A reused row has its checked state set in both directions here, so a check
					// from an earlier item does not carry over.
					CheckBox cb = (CheckBox)cell;
					if (mSelectedRows.contains(rowId)) {
						cb.setChecked(true);
					} else {
						cb.setChecked(false);
					}
					// In INCREMENT mode the row's colour is recorded for each visible row, so
					// mSelectedColors keeps colours of rows that have scrolled out of view.
					if(mRowColorMode == ROW_COLOR_MODE_INCREMENT){
						//dodanie kolorow do zaznaczenia przy przepełnieniu listy scrollem
						mSelectedColors.put(rowId, rowColor);
					}
				}
			}
			return row;
		}

		/**
		 * StateListDrawable uses the first state that matches, so the empty state set, which
		 * matches anything, must come last.
		 */
		private StateListDrawable createBackgroudSelector(int cellColor) {
			Drawable pressedDrawable, selectedDrawable;
			pressedDrawable = getResources().getDrawable(R.drawable.forestinfo_tablegrid_row_background_pressed);
			selectedDrawable = getResources().getDrawable(R.drawable.forestinfo_tablegrid_row_background_selected);
			ColorDrawable colorDrawable;
			colorDrawable = new ColorDrawable(cellColor);
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
			states.addState(new int[] {android.R.attr.state_checked}, selectedDrawable);
			states.addState(new int[] {}, colorDrawable);
			return states;
		}
	
		/**
		 * Starts the width sum over and empties the header before rebuilding it, so this one can
		 * be called repeatedly.
		 */
		public void replaceRolumns(TableGridColumn[] columns) {
			mColumns = columns;
			mColumnCount = columns.length;
			mColumnsWidth = 0f;
			for (TableGridColumn column : columns) {
				mColumnsWidth += column.getWidth();
			}
			if (mHeaderContainer != null) {
				mHeaderContainer.removeAllViews();
				createHeader(mHeaderContainer);				
			}
			if (mFooterContainer != null) {
				adjustRowSize(mFooterContainer);				
			}
			// Setting the adapter here means the list shows this adapter once columns are
			// assigned.
			TableGridView.this.setAdapter(this);
		}
	
		/**
		 * Unlike replaceRolumns, it adds to the existing width sum and appends to the header
		 * without removing old cells, which matches a first assignment of columns.
		 */
		public void setColumns(TableGridColumn[] columns) {
			mColumns = columns;
			mColumnCount = columns.length;
			for (TableGridColumn column : columns) {
				mColumnsWidth += column.getWidth();
			}
			if (mHeaderContainer != null) {
				createHeader(mHeaderContainer);				
			}
			if (mFooterContainer != null) {
				adjustRowSize(mFooterContainer);
			}
			TableGridView.this.setAdapter(this);
		}

		
        @Override
        public int getCount() {
            // mTotalCount starts at 0, so no more row appears until setTotalCount passes a value
            // above the loaded count.
            if (mMoreButton && super.getCount() < mTotalCount ) {
                return super.getCount() + 1;
            }
            return super.getCount();
        }
        
        public void setTotalCount(int totalCount) {
            mTotalCount = totalCount;
        }
	}

	public static class SavedState extends BaseSavedState {
		private ArrayList<String> selectedRows;
		private HashMap<String, Integer> selectedColors;

		SavedState(Parcelable superState) {
			super(superState);
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// The selection list and then the colour map are written in this order; the Parcel
			// constructor reads them back in the same order.
			out.writeStringList(selectedRows);
			out.writeSerializable(selectedColors);
		}

		@Override
		public String toString() {
			return "TableGridView.SavedState{"
					+ Integer.toHexString(System.identityHashCode(this))
					+ " selectedRows=" + selectedRows.toString()
					+ " selectedColors=" + selectedColors.entrySet().toArray().toString()
					+ "}";
		}

		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		@SuppressWarnings("unchecked")
		private SavedState(Parcel in) {
			super(in);
			selectedRows = new ArrayList<String>();
			in.readStringList(selectedRows);
			selectedColors = (HashMap<String, Integer>)in.readSerializable();
		}
	}

    /**
     * The argument is the loaded item count, for use as the offset of the next page.
     */
    public interface OnMoreClickListener {
        public void moreClicked(int indexAfterLastElement);
    }

	public List<String> getBoldedItemId() {
		return boldItemId;
	}

	public void setBoldedItemId(List<String> boldItemId) {
		this.boldItemId = boldItemId;
	}
}
