/*
 * Supplies list rows built from ActionItem objects, keeping its own actionItems list instead of
 * ArrayAdapter's internal storage; getItem, getCount and getView all read that list. When
 * emptyListRes is set and the list is empty, getCount reports one row and getView returns a
 * spinner with that text in place of items. updateActionItems swaps the list and triggers a
 * redraw, while setStates changes items' enabled flags by matching titles, which show on the next
 * getView.
 */
package pl.com.norveno.android.libs.commons.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ActionItemAdapter extends ArrayAdapter<ActionItem> {

	private static final float COMPOUND_DRAWABLE_PADDING_DIP = 6f;

	private final LayoutInflater layoutInflater;

	/**
	 * Replaced by the constructor; the list passed in is held by reference, so later changes to it
	 * by the caller show after notifyDataSetChanged.
	 */
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();

	/**
	 * Square icon size in pixels; null makes getView use each drawable's intrinsic size.
	 */
	private final Integer drawableDimension;
	
	private final Resources resources;

	// Use this reference to show loading indicator
	private final Integer emptyListRes;

	public ActionItemAdapter(Context context, List<ActionItem> actionItems, Integer drawableRes, Integer emptyListRes) {
		super(context, android.R.layout.select_dialog_item, android.R.id.text1);
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.actionItems = actionItems;
		this.resources = context.getResources();
		// getDimension returns pixels as a float and the cast truncates, e.g. 24.7 becomes 24.
		if (drawableRes == null)
			this.drawableDimension = null;
		else
			this.drawableDimension = (int) this.resources.getDimension(drawableRes);
		this.emptyListRes = emptyListRes;
	}

	// Constructor for static data
	public ActionItemAdapter(Context context, ActionItem[] actionItems, Integer drawableRes, Integer emptyListRes) {
		// Arrays.asList gives a fixed-size view of the array; wrapping it in an ArrayList copies
		// the elements into a resizable list.
		this(context, new ArrayList<ActionItem>(Arrays.asList(actionItems)), drawableRes, emptyListRes);
	}

	@Override
	public ActionItem getItem(int index) {
		// Reads the adapter's own list; when the loading row is shown the list is empty, and
		// getView returns that row before calling this.
		return actionItems.get(index);
	}

	@Override
	public int getCount() {
		// With loading enabled an empty list still counts as one row, e.g. zero items gives 1 so
		// the spinner row is drawn.
		if (emptyListRes == null) {
			return actionItems.size();
		} else {
			// If there is are no elements return loading element
			if(actionItems.size() == 0) {
				return 1;
			} else {
				return actionItems.size();
			}
		}
	}

	// Use this method instead of addAll for updating action item list
	public void updateActionItems (List<ActionItem> actionItems) {
		this.actionItems = actionItems;
		if(emptyListRes != null && actionItems.size() == 0) {
			// clear acts on ArrayAdapter's internal storage, not on actionItems.
			this.clear();
		}
		// Makes the list view query getCount and getView again so the new items or the loading row
		// appear.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// When is set loading indicator and action items are clear then only show loading element
		if (emptyListRes != null && actionItems.size() == 0) {
			// Built fresh on every call without a ViewHolder tag, so it is never reused for a
			// normal row.
			return prepareLoadingElement();
		}

		// Otherwise show list of elements and handle parent element recycling
		ViewHolder viewHolder;
		// The tag check matters because a recycled loading row has no tag and must not be cast to
		// ViewHolder.
		if (convertView == null || convertView.getTag() == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(android.R.layout.select_dialog_item, parent, false);
			viewHolder.textView = convertView.findViewById(android.R.id.text1);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ActionItem item = getItem(position);

		// A Drawable takes precedence over imageResource.
		if(item.imageDrawable!=null){
			if (drawableDimension != null) {
				// setCompoundDrawables needs bounds set beforehand; both sides use the configured
				// size.
				item.imageDrawable.setBounds(0, 0, drawableDimension, drawableDimension);
				viewHolder.textView.setCompoundDrawables(item.imageDrawable, null, null, null);
			}
			else
				viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(item.imageDrawable, null, null, null);

			// Otherwise use the imageResource, unless it is -1
		} else if(item.imageResource != -1) {
			if (drawableDimension != null) {
				// A drawable is loaded here because explicit bounds must be set before
				// setCompoundDrawables.
				final Drawable drawable = resources.getDrawable(item.imageResource);
				drawable.setBounds(0, 0, drawableDimension, drawableDimension);
				viewHolder.textView.setCompoundDrawables(drawable, null, null, null);
			}
			else
				viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(item.imageResource, 0, 0, 0);
		}

		// Set in both branches because a recycled view keeps the previous item's state.
		if (item.getState() == false) {
			viewHolder.textView.setEnabled(false);
		} else {
			viewHolder.textView.setEnabled(true);
		}

		// Use the title string when no title resource is set
		if(item.titleResource == null) {
			viewHolder.textView.setText(item.titleString);
		} else {
			viewHolder.textView.setText(item.titleResource);
		}
		// Keep some padding between the drawable and the text
		int dpPadding = (int)(COMPOUND_DRAWABLE_PADDING_DIP * resources.getDisplayMetrics().density + 0.5f);
		viewHolder.textView.setCompoundDrawablePadding(dpPadding);
		return convertView;
	}

	// View loading list item shown while the list is empty
	private View prepareLoadingElement(){
		// AbsListView.LayoutParams are used because the row is placed directly in a list view.
		AbsListView.LayoutParams layoutParams = new AbsListView. LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout loadingItemView = new LinearLayout(getContext());
		loadingItemView.setGravity(Gravity.CENTER);
		loadingItemView.setLayoutParams(layoutParams);
		loadingItemView.setOrientation( LinearLayout.HORIZONTAL);

		ProgressBar progressBar = new ProgressBar(getContext());
		progressBar.setIndeterminate(true);
		loadingItemView.addView(progressBar);

		TextView loadingText = new TextView(getContext());
		loadingText.setText(emptyListRes);
		loadingItemView.addView(loadingText);

		return loadingItemView;
	}

	/**
	 * Cached in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView textView;
	}

	/**
	 * Matches items by titleString, so every item with the same title gets the same state; items
	 * not in the map keep theirs. No notifyDataSetChanged is called here, so rows update on their
	 * next getView.
	 */
	public void setStates(HashMap<String, Boolean> enables) {
		for (ActionItem actionItem : actionItems) {
			if (enables.containsKey(actionItem.titleString)) {
				actionItem.setEnabled(enables.get(actionItem.titleString));
			}
		}
	}
}
