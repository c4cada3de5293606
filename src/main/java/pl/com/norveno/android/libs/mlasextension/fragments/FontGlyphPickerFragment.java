/*
 * Shows the characters of a list of fonts as rows of glyphs, and builds those rows off the UI
 * thread. The font names come from saved state or fragment arguments. On each resume, an AsyncTask
 * resolves each name to a file through the activity's meta database helper. It parses the file's
 * first cmap with FontBox and packs the non-zero character codes into rows as wide as the symbol
 * picker's row size. The finished rows feed an ArrayAdapter that draws FontPickerRowView rows.
 * Pausing cancels the task, and the next resume starts a fresh one, so the list is rebuilt every
 * time.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.StyleResourcesReader;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlasextension.fontpicker.FontPickerRowView;

public class FontGlyphPickerFragment extends ListFragment {
	public static final String FONT_LIST_PARAM = "fontList";

	private FontReaderTask task;
	
	private List<String> fonts;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state wins over arguments, so the list survives recreation. Whichever bundle is
		// used must hold FONT_LIST_PARAM, or fonts stays null.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
				
		this.fonts = bundle.getStringArrayList(FONT_LIST_PARAM);
	}
			
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// putStringArrayList accepts only an ArrayList, hence the copy. fonts must not be null
		// here.
		outState.putStringArrayList(FONT_LIST_PARAM, new ArrayList<String>(this.fonts));
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Keeps the progress indicator up until onPostExecute calls setListShown(true).
		this.setListShown(false);

		if (!(this.getActivity() instanceof TaxusOrmLiteActivity)) throw new IllegalStateException("FontGlyphPickerFragment must be attached to TaxusOrmLiteActivity instance");

		TaxusOrmLiteActivity activity = (TaxusOrmLiteActivity) this.getActivity();

		// An AsyncTask can execute only once, so each resume creates a new task.
		this.task = new FontReaderTask(this, fonts);
		this.task.execute((MetaDatabaseHelper) activity.getHelper());
	}

	@Override
	public void onPause() {
		// After cancel, AsyncTask skips onPostExecute, and doInBackground stops at its next
		// isCancelled check.
		if (this.task != null) this.task.cancel(true);

		super.onPause();
	}

	private static class FontReaderTask extends AsyncTask<MetaDatabaseHelper, Void, FontReaderResult> {
		private final List<String> fonts;
		private final ListFragment listFragment;

		private FontReaderTask(ListFragment listFragment, List<String> fonts) {
			this.listFragment = listFragment;
			this.fonts = fonts;
		}

		@Override
		protected void onPostExecute(FontReaderResult result) {
			// The fragment may have been detached, or its activity may be finishing, by the time
			// the background work completes.
			if (this.listFragment.getActivity() == null || this.listFragment.getActivity().isFinishing()) return;

			FontPickerAdapter adapter = new FontPickerAdapter(
					this.listFragment.getActivity());
			adapter.addAll(result);

			this.listFragment.setListAdapter(adapter);

			// setListShown needs the content view, which can be gone even while the activity
			// exists.
			if (this.listFragment.getView() != null) this.listFragment.setListShown(true);
		}

		@Override
		protected FontReaderResult doInBackground(MetaDatabaseHelper... params) {
			List<FontPickerGlyphRow> fontPickerGlyphRows = new ArrayList<FontPickerGlyphRow>();

			// This sets the row width. For example, with 8 symbols per row and 19 non-zero codes,
			// the font yields rows of 8, 8 and 3 glyphs.
			int symbolsPerRow = SymbolPickerActivity.getSymbolsPerRow(this.listFragment.getActivity());
			int[] glyphBuffer = new int[symbolsPerRow];

			fontLoop:
			for (String fontName : fonts) {
				if (this.isCancelled()) break;

				File fontFile = StyleResourcesReader.getFontFile(params[0],
						fontName);

				Typeface typeface = Typeface.createFromFile(fontFile);

				TrueTypeFont fontBox = null;

				try {
					fontBox = new TTFParser().parseTTF(fontFile);

					// Only the first cmap subtable is read. A font with none adds no rows.
					if (fontBox.getCMAP().getCmaps().length > 0) {
						int[] glyphIdToCharCodes = fontBox.getCMAP().getCmaps()[0]
								.getGlyphIdToCharacterCode();

						int i = 0;

						for (int c : glyphIdToCharCodes) {
							if (this.isCancelled()) break fontLoop;

							// Zero codes are skipped, so rows hold only mapped characters.
							if (c > 0) {
								glyphBuffer[i++] = c;

								if (i >= symbolsPerRow) {
									// The buffer is reused across rows, so each row gets its own
									// copy.
									fontPickerGlyphRows
											.add(new FontPickerGlyphRow(Arrays.copyOf(glyphBuffer, symbolsPerRow), fontName, typeface));
									i = 0;
								}
							}
						}

						// The trailing partial row is trimmed to its filled length.
						if (i > 0) fontPickerGlyphRows.add(new FontPickerGlyphRow(Arrays.copyOf(glyphBuffer, i), fontName, typeface));
					}

				} catch (IOException e) {
					// A parse failure skips only this font, and the loop continues with the rest.
					e.printStackTrace();
				} finally {
					if (fontBox != null) {
						try {
							fontBox.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			List<FontPickerGlyphRow> resultList;
			// A cancelled run returns an empty result instead of partial rows.
			if (this.isCancelled()) {
				resultList = new ArrayList<FontPickerGlyphRow>();
			} else {
				resultList = fontPickerGlyphRows;
			}

			return new FontReaderResult(resultList);
		}

	}

	private static class FontPickerGlyphRow {
		final int[] glyphs;
		final String font;
		final Typeface typeface;

		public FontPickerGlyphRow(int[] glyphs, String font, Typeface typeface) {
			this.glyphs = glyphs;
			this.font = font;
			this.typeface = typeface;
		}
	}

	/**
	 * A named subclass serves as the task's result type, and onPostExecute adds its rows to the
	 * adapter.
	 */
	private static class FontReaderResult extends ArrayList<FontPickerGlyphRow> {

		public FontReaderResult(Collection<? extends FontPickerGlyphRow> collection) {
			super(collection);
		}
	}

	private static class FontPickerAdapter extends ArrayAdapter<FontPickerGlyphRow> {

		public FontPickerAdapter(Context context) {
			// The stock layout is never inflated, because getView builds its own row views.
			super(context, android.R.layout.simple_list_item_1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 // Recycled views can be cast safely, because this adapter creates no other view type.
			 if (convertView == null) convertView = new FontPickerRowView(parent.getContext());
			
			 FontPickerGlyphRow row = getItem(position);

			 FontPickerRowView fontPickerRowView = (FontPickerRowView) convertView;
			 fontPickerRowView.setGlphs(row.glyphs, row.font);
			 
			 if (row.typeface != null) {
				 fontPickerRowView.setTypeface(row.typeface);
			 }
			
			 return convertView;
		}
	}
}
