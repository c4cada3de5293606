/*
 * Shows the templates of one template type, read from NotesDatabase, and lets the user pick one. A
 * row tap or its radio button returns that template's text under the TEMPLATE extra with result
 * code USE_TEMPLATE and finishes. The template type and app type come from the launching intent,
 * and the list is built only when that intent carries extras. Typing in the filter box reloads the
 * list a second after the last edit. The options menu or the empty view opens AddTemplate, and a
 * long press offers edit or a confirmed delete; every reload and delete changes the adapter's
 * templates list in place and then notifies the adapter.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TemplatesToPosition extends Activity implements View.OnClickListener
{
	ListView listView;

	/**
	 * Owns the templates list that the filter, the result handler and the delete dialog all clear,
	 * refill or shrink in place; null until onCreate finds intent extras.
	 */
	TemplatesToPositionArrayAdapter<TemplateItem> adapter;

	Bundle extras;

	public static final String TEMPLATE_FILTER = "template_filter";

	private View emptyView;

	private EditText filterQuery;

	RadioButton rbTemplate;

	public static final String KEY_APP_TYPE = "key_app_type";

	/**
	 * Defaults to FULL when the intent gives no app type; LITE makes add and edit pass
	 * RANGE_VISIBILYTY as false to AddTemplate.
	 */
	private AppType mAppType = AppType.FULL;

	private static final String RANGE_VISIBILYTY = "rangeVisibilyty";

	public static final String TEMPLATE_TYPE = "TemplateType";

	/**
	 * Template type read from the intent, 0 if the key is absent; sent to AddTemplate plus one and
	 * used as the second filter flag on reloads.
	 */
	int mTemplateType;

	private static final String EDITED_TEMPLATE_ID = "template_id";
	private static final String EDITED_TEMPLATE_CONTENT = "template_content";
	private static final String EDITED_TEMPLATE_TYPE = "template_type";

	/**
	 * Used as request codes when starting AddTemplate and, in onActivityResult, as the result
	 * codes that trigger a reload; USE_TEMPLATE is the result code this activity returns with a
	 * chosen template.
	 */
	public static final int ADD_TEMPLATE = 2;
	public static final int EDIT_TEMPLATE = 3;
	public static final int USE_TEMPLATE = 4;

	private static final String TEMPLATE = "Template";

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// Clearing the filter also fires the text watcher, so besides any reload below, an
		// unfiltered reload is scheduled about one second later.
		filterQuery.setText(null);

		// Switches on the result code, not the request code, so only results equal to ADD_TEMPLATE
		// or EDIT_TEMPLATE refresh the list.
		switch (resultCode)
		{
		case EDIT_TEMPLATE:
		case ADD_TEMPLATE:

			adapter.clear();

			NotesDatabase db = new NotesDatabase(getApplicationContext());
			db.open();
			// Filter flags are 0 followed by the current template type, the same pair the filter
			// watcher builds.
			ArrayList<Integer> flags = new ArrayList<>();
			flags.add(0);
			flags.add(mTemplateType);
			adapter.templates.addAll(db.getTemplates("", flags));
			db.close();
			adapter.notifyDataSetChanged();

			super.onActivityResult(requestCode, RESULT_CANCELED, data);
			break;
		}

		// Re-checks emptiness after the reload: an empty list dims the background icon to alpha 30
		// of 255 and shows the empty view, otherwise the empty view is hidden and detached.
		if (adapter == null || adapter.isEmpty())
		{
			ImageView textBkgIcon = findViewById(R.id.text_bkg_icon);
			textBkgIcon.setColorFilter(Color.argb(30, 0, 0, 0));
			listView.setEmptyView(emptyView);
		}
		else
		{
			emptyView.setVisibility(View.GONE);
			listView.setEmptyView(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.templates, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_add_template)
		{
			addTemplate();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens AddTemplate for a new template; the type is sent offset by one, so template type 0
	 * goes out as 1.
	 */
	private void addTemplate()
	{
		Intent intent = new Intent(this, AddTemplate.class);

		if (mAppType.toString().equals(AppType.LITE.toString()))
			intent.putExtra(RANGE_VISIBILYTY, false);

		intent.putExtra(TEMPLATE_TYPE, mTemplateType + 1);

		startActivityForResult(intent, ADD_TEMPLATE);
	}

	/**
	 * Same launch as addTemplate but also carries the row's id, text and its own type, likewise
	 * plus one, so a stored type 2 is sent as 3.
	 */
	private void editTemplate(int template_id, String text,
			int template_type)
	{
		Intent intent = new Intent(getApplicationContext(), AddTemplate.class);
		intent.putExtra(EDITED_TEMPLATE_ID, template_id);
		intent.putExtra(EDITED_TEMPLATE_CONTENT, text);
		intent.putExtra(EDITED_TEMPLATE_TYPE, template_type + 1);
		intent.putExtra(TEMPLATE_TYPE, mTemplateType + 1);

		if (mAppType.toString().equals(AppType.LITE.toString()))
			intent.putExtra(RANGE_VISIBILYTY, false);

		startActivityForResult(intent, EDIT_TEMPLATE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saves the app type name and template type under the same keys onCreate reads from the
		// launching intent's extras.
		outState.putString(KEY_APP_TYPE, mAppType.toString());

		outState.putInt(TEMPLATE_TYPE, mTemplateType);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.templets);

		listView = findViewById(R.id.templates_list);

		extras = getIntent().getExtras();
		if (extras != null)
		{
			if (extras.containsKey(KEY_APP_TYPE))
				mAppType = AppType.valueOf(extras
						.getString(KEY_APP_TYPE));

			mTemplateType = extras.getInt(TEMPLATE_TYPE);

			filterQuery = findViewById(R.id.query);
			findViewById(R.id.clear_filter).setOnClickListener(this);

			filterQuery.addTextChangedListener(new TextWatcher()
			{

				Timer filterChangeTimer;

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after)
				{

				}

				@Override
				public void afterTextChanged(final Editable s)
				{
					// Each edit cancels the pending timer and starts a new one, so only the last
					// edit within CHECK_FILTER_CHANGE_DELAY triggers a reload; typing "ab" quickly
					// runs one query, for "ab".
					if (filterChangeTimer != null)
					{
						filterChangeTimer.cancel();
					}

					filterChangeTimer = new Timer();
					// Created here on the UI thread so the timer's background thread can post the
					// database reload and adapter update back to it.
					final Handler handler = new Handler();

					filterChangeTimer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									adapter.templates.clear();

									NotesDatabase db = new NotesDatabase(getApplicationContext());
									db.open();

									ArrayList<Integer> flags = new ArrayList<>();
									flags.add(0);
									flags.add(mTemplateType);
									// The query is read from the live Editable when the reload
									// runs, not when it was scheduled.
									adapter.templates.addAll(db.getTemplates(s.toString(), flags));

									db.close();

									adapter.notifyDataSetChanged();
								}
							});
						}
					}, CHECK_FILTER_CHANGE_DELAY);
				}
			});


			NotesDatabase db = new NotesDatabase(this);
			db.open();
			// The first load uses getTemplatesToPosition with the template type, while later
			// reloads use getTemplates with the flag list.
			adapter = new TemplatesToPositionArrayAdapter<TemplateItem>(this, db.getTemplatesToPosition(mTemplateType));
			db.close();

			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					// Unchecks the radio of the previously tapped row before checking the new one;
					// the activity then finishes with that row's text.
					if (rbTemplate != null)
						rbTemplate.setChecked(false);

					rbTemplate = (RadioButton) view
							.findViewById(R.id.rbTemplate);
					rbTemplate.setChecked(true);

					Intent resultData = new Intent();
					resultData.putExtra(TEMPLATE, adapter.templates.get(position).text);
					setResult(USE_TEMPLATE, resultData);
					finish();
				}
			});
		}

		// Created but not opened; the delete confirmation opens and closes it around each delete.
		final NotesDatabase db = new NotesDatabase(this);
		emptyView = findViewById(R.id.empty_view);

		if (adapter == null || adapter.isEmpty())
		{
			ImageView textBkgIcon = findViewById(R.id.text_bkg_icon);
			textBkgIcon.setColorFilter(Color.argb(30, 0, 0, 0));
			// Tapping the empty view reaches onClick, which starts addTemplate; this listener is
			// set only when the list starts empty.
			emptyView.setOnClickListener(this);
			listView.setEmptyView(emptyView);
		}
		else
			emptyView.setVisibility(View.GONE);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(
					final AdapterView<?> parent, View view,
					final int position, long id)
			{
				PopupMenu popup = new PopupMenu(parent.getContext(), view);

				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.popup_templets, popup.getMenu());

				// force the popup menu to show item icons
				try
				{
					// Looks up PopupMenu's declared field named mPopup and calls
					// setForceShowIcon(true) on its value by reflection; without such a field
					// nothing changes, and any reflection failure is only printed, so the popup
					// still shows.
					Field[] fields = popup.getClass().getDeclaredFields();
					for (Field field : fields)
					{
						if ("mPopup".equals(field.getName()))
						{
							field.setAccessible(true);
							Object menuPopupHelper = field.get(popup);
							Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
							Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
							setForceIcons.invoke(menuPopupHelper, true);
							break;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						int itemId = item.getItemId();
						if (itemId == R.id.menuItemEditTemplate)
						{
							// Reads the item through the AdapterView at the long-pressed position
							// captured when the popup opened.
							TemplateItem templateItem = (TemplateItem) parent.getItemAtPosition(position);
							editTemplate(templateItem.templateID, templateItem.text, templateItem.type);
						}
						else if (itemId == R.id.menuItemDeleteTemplate)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
							String question = getResources().getString(R.string.delete_template_confirmation);
							String templateText = parent.getItemAtPosition(position).toString();
							Spannable stringBuilder = new SpannableString(question + " \"" + templateText + "\" ?");
							// Colours the quoted name including both quotes: the span starts at
							// the opening quote after "question " and ends after the closing quote.
							// With question of length 10 and templateText of length 4 it covers indices 11 to
							// 17.
							stringBuilder.setSpan(new ForegroundColorSpan( Color.rgb(7, 112, 58)), question.length() + 1,  question.length() + 3 + templateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							// The italic span starts one character later and stops before the
							// closing quote, so only the name is italic; with the same lengths 10
							// and 4 it covers indices 12 to 15.
							stringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC),  question.length() + 2,  question.length() + 2 + templateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							builder.setTitle(getResources().getString(R.string.delete_template));
							builder.setMessage(stringBuilder);
							builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									db.open();
									// The id to delete is taken by position from the shown,
									// possibly filtered, list, the same row that is removed
									// below.
									db.deleteTemplate(adapter.templates.get(position).templateID);
									// Removes by index from the backing list so the removed row
									// matches the deleted id; the adapter's remove override is not
									// used here.
									adapter.templates.remove(position);
									adapter.notifyDataSetChanged();
									db.close();

									// Deleting the last row switches to the dimmed empty view, the
									// same check as in onActivityResult.
									if (adapter == null || adapter.isEmpty())
									{
										ImageView textBkgIcon = findViewById(R.id.text_bkg_icon);
										textBkgIcon.setColorFilter(Color.argb(30, 0, 0, 0));
										listView.setEmptyView(emptyView);
									}
									else
									{
										emptyView.setVisibility(View.GONE);
										listView.setEmptyView(null);
									}
								}
							});
							builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
								}
							});

							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
						return false;
					}
				});

				popup.show();

				return true;
			}
		});
	}

	/**
	 * Its count and items come straight from the list it was built with, so outside code can
	 * change that list and call notifyDataSetChanged. Each row's radio button picks the template
	 * the same way a row tap does.
	 */
	public class TemplatesToPositionArrayAdapter<ShowTemplates> extends ArrayAdapter<ShowTemplates>
	{
		ArrayList<ShowTemplates> templates;

		private final Context context;

		public TemplatesToPositionArrayAdapter(Context context, ArrayList<ShowTemplates> stuff)
		{
			super(context, android.R.layout.simple_list_item_multiple_choice, stuff);
			this.context = context;
			this.templates = stuff;
		}

		@Override
		public int getCount()
		{
			return templates.size();
		}

		@Override
		public void remove(ShowTemplates object)
		{

			super.remove(object);
		}

		@Override
		public ShowTemplates getItem(int position)
		{
			return templates.get(position);
		}

		@Override
		public void add(ShowTemplates object)
		{

			super.add(object);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are just positions, so they change whenever the list is filtered or a row is
			// deleted.
			return position;
		}

		class ViewHolderTemplates
		{
			TextView text;
			RadioButton radio;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			// Inflates a row only when no recycled view is given, keeping its text view and radio
			// button in a holder stored as the view's tag.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.templates_to_position_list_row, null);
				final ViewHolderTemplates holder = new ViewHolderTemplates();
				holder.text = (TextView) convertView.findViewById(R.id.tvTemplateText);
				holder.radio = convertView.findViewById(R.id.rbTemplate);
				convertView.setTag(holder);
			}

			final ViewHolderTemplates holder = (ViewHolderTemplates) convertView.getTag();
			// Casts each element to TemplateItem, so the list must hold TemplateItem objects
			// whatever the type parameter says.
			holder.text.setText(String.valueOf(((TemplateItem) templates.get(position)).getTemplateText()));
			// A recycled row may carry a checked radio from another position, so each bind resets
			// it and replaces its click listener with one that captures the current position.
			holder.radio.setChecked(false);

			holder.radio.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					holder.radio.setChecked(true);
					Intent resultData = new Intent();
					resultData.putExtra(TEMPLATE, adapter.templates.get(position).text);
					setResult(USE_TEMPLATE, resultData);
					finish();
				}
			});

			return convertView;
		}

	}

	@Override
	public void onClick(View v)
	{
		// The clear button empties the filter, which the text watcher turns into an unfiltered
		// reload after the delay.
		if (v.getId() == R.id.clear_filter)
			filterQuery.setText("");
		else if (v.getId() == R.id.empty_view)
			addTemplate();
	}

	/**
	 * Milliseconds between the last filter edit and the reload.
	 */
	private static final int CHECK_FILTER_CHANGE_DELAY = 1000;

	private static final String EMPTY_STRING = "";
}
