package pl.com.norveno.android.libs.mlas.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeDialog;

/**
 * The attribute table's filter of the layer table "attr_table_name": one row per column, with a
 * comparison sign and a value, or a list of values picked with {@link AttributeDialog}. OK returns
 * the filter as {@link #FILTER}, a bundle of the filtered columns' {@link AttributesFilterValues}
 * (the filter given under that key fills the rows).
 */
public class AttributesFilter extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> {

	public static final String FILTER = "attr_filter";

	/**
	 * The filter screen shown, to which the list picker hands its choice.
	 */
	private static AttributesFilter current;

	private String tableName;
	private LinearLayout rows;
	/**
	 * The values picked from the list, per column.
	 */
	private final HashMap<String, ArrayList<String>> lists = new HashMap<String, ArrayList<String>>();

	/**
	 * The values picked for a column ("selected items" of the intent), shown as the list text.
	 */
	public static void setEditTextValueFromList(String columnName, String list, Intent intent) {
		View row = current == null ? null : current.rows.findViewWithTag(columnName);
		if (row != null) {
			current.lists.put(columnName, new ArrayList<String>(intent.getStringArrayListExtra(AttributeDialog.ATTRIBUTE_LIST_SELECTED_ITEMS)));
			((EditText) row.findViewById(R.id.attributes_filter_value)).setText(list);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attributes_filter);
		setTitle(R.string.attribute_table_filter);
		current = this;
		tableName = getIntent().getStringExtra(AttributeDialog.ATTRIBUTE_TABLE_NAME);
		Bundle given = getIntent().getBundleExtra(FILTER);
		rows = findViewById(R.id.attributes_filter_rows);
		try {
			// a table that is no vector layer's (a monitoring table) has no columns to filter here
			List<LayerVectorAttribute> attributes = QueryHelper.getAttributesForVectorLayer(getHelper(), tableName);
			for (LayerVectorAttribute attribute : attributes == null ? new ArrayList<LayerVectorAttribute>() : attributes) {
				if (attribute.isVisible()) {
					addRow(attribute.getColumnName(), attribute.getName(), given == null ? null : (AttributesFilterValues) given.getParcelable(attribute.getColumnName()));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		findViewById(R.id.attributes_filter_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra(FILTER, readFilter()));
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	private void addRow(final String column, String name, AttributesFilterValues given) {
		View row = getLayoutInflater().inflate(R.layout.attributes_filter_row, rows, false);
		row.setTag(column);
		((TextView) row.findViewById(R.id.attributes_filter_column)).setText(name);
		Spinner sign = row.findViewById(R.id.attributes_filter_sign);
		sign.setAdapter(ArrayAdapter.createFromResource(this, R.array.attributes_filter_signs, android.R.layout.simple_spinner_item));
		EditText value = row.findViewById(R.id.attributes_filter_value);
		if (given != null && given.values != null && !given.values.isEmpty()) {
			lists.put(column, given.values);
			value.setText(TextUtils.join(", ", given.values));
		} else if (given != null) {
			sign.setSelection(((ArrayAdapter<CharSequence>) sign.getAdapter()).getPosition(given.sign));
			value.setText(given.value);
		}
		row.findViewById(R.id.attributes_filter_list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle arguments = new Bundle();
				arguments.putString(AttributeDialog.ATTRIBUTE_TABLE_NAME, tableName);
				arguments.putString(AttributeDialog.ATTRIBUTE_COLUMN_NAME, column);
				arguments.putStringArrayList(AttributeDialog.ATTRIBUTE_LIST_SELECTED_ITEMS,
						new ArrayList<String>(lists.containsKey(column) ? lists.get(column) : new ArrayList<String>()));
				AttributeDialog dialog = new AttributeDialog();
				dialog.setArguments(arguments);
				dialog.show(getSupportFragmentManager(), "AttributeDialog");
			}
		});
		rows.addView(row);
	}

	/**
	 * A column with a value is filtered by the list picked for it while its text is that list,
	 * else by its sign and value.
	 */
	private Bundle readFilter() {
		Bundle filter = new Bundle();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			String column = (String) row.getTag();
			String value = ((EditText) row.findViewById(R.id.attributes_filter_value)).getText().toString().trim();
			ArrayList<String> list = lists.get(column);
			if (list != null && !list.isEmpty() && value.equals(TextUtils.join(", ", list))) {
				filter.putParcelable(column, new AttributesFilterValues(list));
			} else if (!value.isEmpty()) {
				filter.putParcelable(column, new AttributesFilterValues(value,
						((Spinner) row.findViewById(R.id.attributes_filter_sign)).getSelectedItem().toString()));
			}
		}
		return filter;
	}
}
