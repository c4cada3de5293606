/*
 * Customises the template list screen. The options-menu action and addTemplate both open
 * AddTemplate for a new template with the range flag off, under request code 2. Editing opens the
 * same screen prefilled with the template's id, text and type, under request code 3. Rows are
 * drawn by a local adapter that always shows them collapsed.
 */
package pl.com.norveno.android.apps.mlaslite8.activities;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.jalrovia.AddTemplate;
import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.TemplateItem;
import pl.com.jalrovia.Templates;
import pl.com.jalrovia.TemplatesArrayAdapter;
import pl.com.norveno.android.apps.mlaslite8.R;

public class MLasLiteTemplates extends Templates
{
	/**
	 * Extra key sent as false on every AddTemplate launch from this screen.
	 */
	private static final String RANGE_VISIBILYTY = "rangeVisibilyty";
	/**
	 * Id of the only menu item added; onOptionsItemSelected does not compare ids, so any selected
	 * menu item opens the add screen.
	 */
	private static final int MENU_ITEM = Menu.FIRST;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem addNoteItem = menu.add(0, MENU_ITEM, 0,
				getString(R.string.newTemplate));
		addNoteItem.setIcon(R.drawable.content_new_light);
		addNoteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		intent = new Intent(getApplicationContext(), AddTemplate.class);
		intent.putExtra(RANGE_VISIBILYTY, false);
		// Same request code as addTemplate, so both entry points return results under code 2.
		startActivityForResult(intent, 2);
		return true;
	}

	@Override
	protected void addTemplate()
	{
		Intent intent = new Intent(getApplicationContext(), AddTemplate.class);
		intent.putExtra(RANGE_VISIBILYTY, false);
		startActivityForResult(intent, 2);
	}

	@Override
	protected void editTemplate(int id, String content, int type)
	{
		Intent intent = new Intent(getApplicationContext(), AddTemplate.class);
		intent.putExtra("template_id", id);
		intent.putExtra("template_content", content);
		// The type is sent shifted up by one, so type 0 arrives as 1.
		intent.putExtra("template_type", type + 1);
		intent.putExtra(RANGE_VISIBILYTY, false);
		startActivityForResult(intent, 3);
	}

	@Override
	protected void setUpAdapter(NotesDatabase notesDatabase)
	{
		// The template list is fetched with the current filter selection, so the adapter holds
		// only templates that pass it.
		adapter = new MLasLiteTemplatesArrayAdapter(this, notesDatabase.
				getTemplates(mFilterSelectedItems),
				notesDatabase.getTemplatesTypes());
	}

	private class MLasLiteTemplatesArrayAdapter extends TemplatesArrayAdapter
	{

		public MLasLiteTemplatesArrayAdapter(Context context,
				ArrayList<TemplateItem> templates, ArrayList<String> templatesTypes)
		{
			super(context, templates, templatesTypes);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates and looks up child views only when no recycled row is given; the holder
			// kept in the tag lets reused rows skip the lookups.
			if (convertView == null)
			{
				LayoutInflater vi =
						(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.templates_list_row, null);
				ViewHolderTemplates viewHolderTemplates = new ViewHolderTemplates();
				viewHolderTemplates.layout = (RelativeLayout) convertView.findViewById(R.id.rlOnListViewClickDetails);
				viewHolderTemplates.layoutHeader = (RelativeLayout) convertView.findViewById(R.id.rlOnListViewClick);
				viewHolderTemplates.number = (TextView) convertView.findViewById(R.id.tvTemplateNumber);
				viewHolderTemplates.text = (TextView) convertView.findViewById(R.id.tvTemplateText);
				viewHolderTemplates.image = (ImageView) convertView.findViewById(R.id.ivExpandOrBasic);
				viewHolderTemplates.wholeText = (TextView) convertView.findViewById(R.id.tvTemplateWholeText);
				convertView.setTag(viewHolderTemplates);
			}
			ViewHolderTemplates holder = (ViewHolderTemplates) convertView.getTag();
			// Numbers are 1-based: position 0 shows "1".
			holder.number.setText(String.valueOf(position + 1));
			// Both the short and the full text views get the same string; String.valueOf turns a
			// null template text into the text "null".
			holder.text.setText(String.valueOf(getTemplates().get(position).getTemplateText()));
			holder.wholeText.setText(String.valueOf(getTemplates().get(position).getTemplateText()));
			// Each bind resets the row to collapsed, with the collapse icon and the details layout
			// GONE, so a recycled row does not keep another row's expanded state.
			holder.image.setImageResource(R.drawable.ic_action_collapse);
			holder.layout.setVisibility(View.GONE);
			holder.layoutHeader.setBackgroundColor(color);

			return convertView;
		}
	}

}
