/*
 * Builds the list behind SymbolPickerActivity from a fixed array of point marks, split into rows
 * whose width is given by SymbolPickerActivity.getSymbolsPerRow. Each row is one ArrayAdapter
 * item, drawn by a SymbolPickerRowView. With a width of 4, the six marks give [SQUARE,
 * CIRCLE_WITH_FILL, CROSS, TRIANGLE] and then [X, STAR].
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlas.style.views.SymbolPickerRowView;
import pl.com.norveno.android.sld.PointSymbolizer;

/**
 * Select one symbol from list in {@link SymbolPickerActivity}
 */
public class SimpleSymbolPickerFragment extends ListFragment {
	private static final PointSymbolizer.Marks[] AVAILABLE_SYMBOLS = new PointSymbolizer.Marks[] {
		PointSymbolizer.Marks.SQUARE,
		PointSymbolizer.Marks.CIRCLE_WITH_FILL,
		PointSymbolizer.Marks.CROSS,
		PointSymbolizer.Marks.TRIANGLE,
		PointSymbolizer.Marks.X,
		PointSymbolizer.Marks.STAR,
	};
	
	private SymbolAdapter adapter;

	@Override
	public void onResume() {
		super.onResume();
		
		getListView().setSelector(android.R.color.transparent);
		// The rows are built only on the first resume, or when the adapter is empty. Later resumes
		// reuse the existing adapter.
		if (adapter == null || adapter.getCount() == 0) {
			adapter = new SymbolAdapter(getActivity());

			// Split items to rows of size SymbolPickerActivity.getSymbolsPerRow
			List<SymbolRow> rows = new ArrayList<>();
			// A single buffer is reused for every row, which is why each finished row is copied
			// before the buffer is overwritten.
			PointSymbolizer.Marks[] row = new PointSymbolizer.Marks[SymbolPickerActivity.getSymbolsPerRow(getActivity())];
			int i = 0;
			for (PointSymbolizer.Marks symbol: AVAILABLE_SYMBOLS) {
				row[i] = symbol;
				i++;

				if (i >= SymbolPickerActivity.getSymbolsPerRow(getActivity())) {
					// With a width of 3, this adds two full rows and resets i to 0, so the
					// trailing check below adds nothing.
					rows.add(new SymbolRow(Arrays.copyOf(row, row.length)));
					i = 0;
				}
			}
			// Add last row if not empty
			if (i > 0) {
				// Copying only i entries drops the marks left in the buffer from the previous full
				// row.
				rows.add(new SymbolRow(Arrays.copyOf(row, i)));
			}

			adapter.addAll(rows);
		}
		
		setListAdapter(adapter);
	}	
	
	private static class SymbolRow {
		private final PointSymbolizer.Marks[] marks;

		public SymbolRow(PointSymbolizer.Marks[] marks) {
			this.marks = marks;
		}
	}
	
	private static class SymbolAdapter extends ArrayAdapter<SymbolRow> {

		public SymbolAdapter(Context context) {
			// getView is overridden, so this stock layout id is never used to build rows.
			super(context, android.R.layout.simple_list_item_1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are only ever created here as SymbolPickerRowView, so a recycled convertView
			// can be cast.
			if (convertView == null) {
				convertView = new SymbolPickerRowView(getContext());
			}

			SymbolRow item = getItem(position);
			((SymbolPickerRowView)convertView).setMarks(item.marks);

			return convertView;	
		}
	}
}
