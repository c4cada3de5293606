/*
 * Shows sub-stock entries passed in the starting intent as checkbox rows and returns the ticked
 * ones to the caller. onCreate reads the list and the selection map from the intent; after
 * recreation it takes the selection map and stock option from saved state instead. A radio group
 * switches between all entries and only those with stock above zero. Row checkboxes edit the
 * shared selection map, and OK sends that map and the current option back.
 */
package pl.com.jalrovia;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class NoteStorageList extends ListActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Full list from the intent; the adapter only ever receives a copy, so this stays the
     * unfiltered source each time the rows are refilled.
     */
    ArrayList<SubStock> list;
    ArrayAdapter<SubStock> adapter;
    private static final int ACTION_SELECT_LIST = 102;
    private static final String STORAGE_LIST="storageList";
    /**
     * Shared by the rows and the result: the key is a sub-stock number, the value is that number
     * parsed as an int, and an unticked entry has no key.
     */
    HashMap<String,Integer> selectedPositions;
    private static final String SELECTED_POSITIONS ="storageListSelectedItems";
    private static final String STOCK_OPTION = "stockOption";

    private WoodStockOption mWoodStockOption;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_list);
        findViewById(R.id.bOKStorageList).setOnClickListener(this);
        findViewById(R.id.bCancelStorageList).setOnClickListener(this);
        Bundle extras = getIntent().getExtras();
        //restore the wood stock option, or take it from the intent
        if (savedInstanceState!=null) {
            // The option last chosen, saved before recreation, wins over the intent's. valueOf
            // needs an exact enum constant name, which String.valueOf writes in
            // onSaveInstanceState and onClick.
            mWoodStockOption = WoodStockOption.valueOf(savedInstanceState.getString(STOCK_OPTION));
        } else {
            mWoodStockOption = WoodStockOption.valueOf(extras.getString(STOCK_OPTION));
        }

        if((list=extras.getParcelableArrayList(STORAGE_LIST))!=null){
            // The adapter works on this copy, so the clear and add calls below change only the
            // shown rows.
            ArrayList<SubStock> tmpList=new ArrayList<SubStock>(list);

            // A saved selection takes priority over the one the caller passed.
            if (savedInstanceState!=null && savedInstanceState.containsKey(SELECTED_POSITIONS)){
                selectedPositions= (HashMap<String, Integer>) savedInstanceState.getSerializable(SELECTED_POSITIONS);
            }else{
                selectedPositions=(HashMap<String, Integer>) extras.getSerializable(SELECTED_POSITIONS);
            }
            adapter=new StorageArrayAdapter(this,tmpList);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();

            RadioGroup radioGroupStockOrAll =
                    findViewById(R.id.radioStorageOrAcquisition);

            // Entries with stock 5, 0 and 3 show three rows under ALL and two under STOCK. This
            // initial STOCK filter keeps the selections of hidden entries, unlike a later switch.
            if (mWoodStockOption== WoodStockOption.ALL) {
                // check is called before onCreate attaches the change listener, so it does not run
                // onCheckedChanged.
                radioGroupStockOrAll.check(R.id.radioAcquisition);
                adapter.clear();
                adapter.addAll(list);
            } else {
                radioGroupStockOrAll.check(R.id.radioStorage);
                adapter.clear();
                for (SubStock svm : list) {
                    if (svm.stockQuantity > 0) {
                        adapter.add(svm);
                    }
                }
            }
        }

        ((RadioGroup) findViewById(R.id.radioStorageOrAcquisition))
                .setOnCheckedChangeListener(this);
    }

    /**
     * getCount reads the same list object that the base class clears and fills, so the count
     * follows the current filter.
     */
    public class StorageArrayAdapter extends ArrayAdapter<SubStock>{

        private final Context context;
        ArrayList<SubStock> subStock;

        public StorageArrayAdapter(Context context,ArrayList<SubStock> subStock) {
            super(context,R.layout.list_row, subStock);
            this.context=context;
            this.subStock=subStock;

        }

        @Override
        public SubStock getItem(int position) {
            return super.getItem(position);
        }


        @Override
        public int getCount() {
            return subStock.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call and convertView is ignored, so each row gets a
            // fresh checkbox and listener.
            View rowView=inflater.inflate(R.layout.storage_list_row, null);

            CheckBox check=rowView.findViewById(R.id.subStockCheckBox);
            // Bound to this row's position, the listener writes straight into the activity's map:
            // ticking adds the sub-stock number and unticking removes it.
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(check.isChecked()){
                        selectedPositions.put(subStock.get(position).subStockNr,Integer.valueOf(subStock.get(position).subStockNr));
                    }else{
                        selectedPositions.remove(subStock.get(position).subStockNr);
                    }
                }
            });

            check.setText(String.valueOf(subStock.get(position)));

            // The checked state is rebuilt from the map on each bind. setChecked does not fire the
            // click listener, so this never alters the selection.
            if (selectedPositions.get(subStock.get(position).subStockNr)!=null){
                check.setChecked(true);
            }else{
                check.setChecked(false);
            }
            return rowView;
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.bOKStorageList){
            Intent i=new Intent();
            i.putExtra(SELECTED_POSITIONS,selectedPositions);
            i.putExtra(STOCK_OPTION, String.valueOf(mWoodStockOption));
            // The result uses the same extra keys this activity reads, with result code 102.
            setResult(ACTION_SELECT_LIST, i);
            finish();
        } else if (id == R.id.bCancelStorageList) {
            // Leaves without setResult, so the caller gets a canceled result and no selection.
            onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the option and the selection are saved; the list is read again from the intent.
        outState.putString(STOCK_OPTION, String.valueOf(mWoodStockOption));
        outState.putSerializable(SELECTED_POSITIONS,selectedPositions);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Switching to all entries keeps every selection. Switching to storage drops the
        // selections of entries with zero or negative stock, so those are no longer returned.
        if (checkedId == R.id.radioAcquisition) {
            mWoodStockOption = WoodStockOption.ALL;
            adapter.clear();
            adapter.addAll(list);
        } else if (checkedId == R.id.radioStorage) {
            mWoodStockOption = WoodStockOption.STOCK;
            adapter.clear();
            for (SubStock svm : list) {
                if (svm.stockQuantity > 0) {
                    adapter.add(svm);
                } else {
                    selectedPositions.remove(svm.subStockNr);
                }
            }
        }

    }
}
