/*
 * Shows a list of string values in an alert dialog, reports the tapped value and the attribute
 * index to the host activity, then closes. onCreateDialog reads the values, index and title from
 * the fragment arguments on first creation and from the saved state after recreation.
 * onSaveInstanceState writes the same keys plus the first visible list position, so the two
 * methods must use the same keys. The host activity has to implement AttributePickerListener.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mlasextension.R;

public class AttributePickedDialog extends AppCompatDialogFragment
{	
	public static final String TAG = AttributePickedDialog.class.getSimpleName();
	
	public final static String KEY_ATTR_VALUES = "attributeValues";
	public final static String KEY_LIST_POSITION = "listPosition";
	public final static String KEY_ATTRIBUTES_INDEX = "attributesIndex";
	public final static String KEY_ATTRIBUTES_NAME = "attributesName";
	
	private ArrayList<String> items;
	private ListView itemsList;
	
	private int attributesIntex;
	private String dialogTitle;
		
    private class AttributesAdapter extends BaseAdapter
    {
    	/**
    	 * Holds the list the dialog passes in, so getCount, getItem and getView all index into the
    	 * dialog's values.
    	 */
    	private ArrayList<String> items;
    	private LayoutInflater layoutInflater;
    	
    	public AttributesAdapter(LayoutInflater layoutInflater, ArrayList<String> items)
    	{
    		super();
    		this.items = items;
    		this.layoutInflater = layoutInflater;
    	}
    	
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			// A row is inflated only when no recycled view is offered; its ViewHolder is stored as
			// the tag so reuse skips findViewById.
			if(convertView == null)
			{
				ViewHolder viewHolder = new ViewHolder();
				
				view = this.layoutInflater.inflate(R.layout.attribute_item_row, null);
				
				viewHolder.text = view.findViewById(R.id.attribute_item_row_text);
				viewHolder.text.setText(items.get(position));
				
				view.setTag(viewHolder);
			}
			else
			{
				view = convertView;
				
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();
				// Text is set again on reuse because the recycled row still shows the value of its
				// previous position.
				viewHolder.text.setText(items.get(position));
			}    			
			
			return view;
		}
    }
    
    public static class ViewHolder
    {
    	public TextView text;
    	
    }
    
    public interface AttributePickerListener {
        void onFinishAttributePickerDialog(int indexValue, String id);
    }  
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	//getting layout for alert dialog
    	final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = inflater.inflate(R.layout.attribute_items_layout, null);
    	
    	itemsList = view.findViewById(R.id.attribute_items_list);

        Bundle bundleToUse;
    	
    	if(savedInstanceState != null)
    	{
            items = savedInstanceState.getStringArrayList(KEY_ATTR_VALUES);
            ((ListView) view.findViewById(R.id.attribute_items_list)).setSelectionFromTop(savedInstanceState.getInt(KEY_LIST_POSITION), 0);
            bundleToUse = savedInstanceState;    		
    	}
    	else
    	{
            bundleToUse = getArguments();
    		// Arguments must be present on first creation; a fragment created without them would
    		// throw here.
    		items = bundleToUse.getStringArrayList(KEY_ATTR_VALUES);
    	}

        // Index and title come from whichever bundle was chosen; a missing index reads as 0 and a
        // missing title as null.
        attributesIntex = bundleToUse.getInt(KEY_ATTRIBUTES_INDEX);
        dialogTitle = bundleToUse.getString(KEY_ATTRIBUTES_NAME);
    	
    	AttributesAdapter allToConvertAdapter = new AttributesAdapter(inflater, items);
        itemsList.setAdapter(allToConvertAdapter);	
    	itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				((AttributePickerListener)getActivity()).onFinishAttributePickerDialog(attributesIntex, items.get(position));
				getDialog().dismiss();
			}
		});
    
    	// create dialog
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
	    	.setView(view)
	    	.setTitle(dialogTitle)
	    	.setNeutralButton(R.string.close, null);
    	return builder.create();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	outState.putStringArrayList(KEY_ATTR_VALUES, items);
    	// Stores the first visible row index, which onCreateDialog reads back to scroll to it.
    	outState.putInt(KEY_LIST_POSITION, itemsList.getFirstVisiblePosition());
    	outState.putInt(KEY_ATTRIBUTES_INDEX, attributesIntex);
    	outState.putString(KEY_ATTRIBUTES_NAME, dialogTitle);
    	
    	super.onSaveInstanceState(outState);
    }
}
