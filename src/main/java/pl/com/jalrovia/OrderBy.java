/*
 * Lets the user pick one of four sort orders and returns the chosen index. The starting index
 * comes from the orderOption extra. Tapping the label opens a single-choice list that updates the
 * label and index, and Save returns the index under the same extra with result code 3.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public class OrderBy extends Activity implements View.OnClickListener {


	ArrayList<String> orderbyOptions;
	TextView tvOrder;
	Bundle extras;
	/**
	 * Stays -1 when the screen starts without extras: the list then shows nothing checked, and
	 * Save returns -1 unless the user picks an option.
	 */
	int orderOption=-1;
	ArrayList<Integer> list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_by);

		orderbyOptions=new ArrayList<String>();
		orderbyOptions.add(getResources().getString(R.string.OrderByOption1));
		orderbyOptions.add(getResources().getString(R.string.OrderByOption2));
		orderbyOptions.add(getResources().getString(R.string.OrderByOption3));
		orderbyOptions.add(getResources().getString(R.string.OrderByOption4));
		tvOrder=findViewById(R.id.tvOrderBy);
		tvOrder.setOnClickListener(this);

		extras=getIntent().getExtras();
		if(extras!=null){
			// Extras without this key give 0, the first option; an index outside 0 to 3 makes the
			// get below throw.
			orderOption=extras.getInt("orderOption");
			tvOrder.setText(orderbyOptions.get(orderOption).toString());
		}
		((Button) findViewById(R.id.bSaveOrder)).setOnClickListener(this);
		((Button) findViewById(R.id.bCancelOrder)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id==R.id.bSaveOrder){
			//save & quit
			Intent returnIntent=new Intent();
			returnIntent.putExtra("orderOption", orderOption);
			setResult(3, returnIntent);
			// The result was set just before, so this back action closes the screen and delivers
			// it.
			onBackPressed();

		}else if(id==R.id.tvOrderBy){
			//handle single select alert

			final ArrayAdapter<String> orderAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, orderbyOptions);
			final AlertDialog order=new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.tvOrderBy))
					.setSingleChoiceItems(orderAdapter, orderOption, null).setNegativeButton(getResources().getString(android.R.string.cancel), null).create();


			order.getListView().getCheckedItemIds();
			order.getListView().setItemsCanFocus(true);
			// Handling the tap here updates the label and index and closes the list at once; the
			// list's Cancel leaves both unchanged.
			order.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {

					tvOrder.setText(orderAdapter.getItem(position));
					orderOption=position;
					order.dismiss();
				}
			});
			order.show();

		}else if(id==R.id.bCancelOrder){
			// Closes without setResult, so the caller gets a canceled result.
			onBackPressed();
		}
	}

}
