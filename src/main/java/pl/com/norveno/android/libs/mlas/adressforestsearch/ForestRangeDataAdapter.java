/*
 * Backs a drop-down of forest ranges. fillWithData runs a database query on a thread-pool thread;
 * back on the main thread, handleResponse swaps the result into forestRanges and notifies the
 * attached view. Until that happens the list is empty and getCount returns 0. Each entry is shown
 * as address, a tab, then name. When more than one range is found, a null entry is put first, and
 * the drop-down squeezes it to one pixel high so it acts as an empty choice.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.R;

class ForestRangeDataAdapter extends BaseAdapter {

	private static final String TAG = ForestRangeDataAdapter.class.getSimpleName();

    private static final Integer textViewResourceId = R.layout.adress_forest_string_row;
    /**
     * Row height in pixels for drop-down rows; -1 means it has not been captured yet.
     */
    private int itemHeight = -1;
    private ArrayList<ForestRangeRecord> forestRanges = new ArrayList<>();
	
	public ForestRangeDataAdapter() {
	}

	public void fillWithData() {
        AsyncTask<Void, Void, ArrayList<ForestRangeRecord>> requestExecutor =
            new AsyncTask<Void, Void, ArrayList<ForestRangeRecord>>() {
            @Override
            protected ArrayList<ForestRangeRecord> doInBackground(Void... params) {
                return requestForData();
            }

            @Override
            protected void onPostExecute(ArrayList<ForestRangeRecord> result) {
                handleResponse(result);
            }
        };
        // Running on the thread pool rather than the default serial executor keeps this query from
        // waiting behind other AsyncTasks.
        requestExecutor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(textViewResourceId, parent, false);
        }

        TextView textView = (TextView) convertView;


        // Captures the row height once from the layout params of the first row inflated, as given
        // by the row layout, which then becomes the height for every later row.
        if (itemHeight == -1) {
            itemHeight = textView.getLayoutParams().height;
        }

        ForestRangeRecord forestRangeRecord = getRecord(position);
        textView.setText( prepareForestRangeString(forestRangeRecord) );

        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        // The height is set on every call, recycled views included, so a view that once showed
        // position 0 gets itemHeight back when it shows another entry.
        if (position == 0) {
            //- pierwsza pozycja jest praktycznie ukryta
            layoutParams.height = 1;
        }
        else {
            layoutParams.height = itemHeight;
        }
        textView.setLayoutParams(layoutParams);

        return convertView;
    }

    private ArrayList<ForestRangeRecord> requestForData() {
        ArrayList<ForestRangeRecord> result = new ArrayList<ForestRangeRecord>();
        AMLDatabase aml = AMLDatabase.getInstance();
        // Merges addresses from two tables: les_pol gives the first 10 characters of adr_les, and
        // f_forest_range gives its stored address. UNION drops exact duplicates, and the outer
        // DISTINCT again drops pairs that only become equal once RTRIM strips trailing spaces from
        // the name.
        String sql = "SELECT DISTINCT adress, RTRIM(name) AS name FROM ( "
                + "SELECT SUBSTR(lp.adr_les, 1, 10) AS adress, lp.nzw_les AS name FROM les_pol lp "
                + "UNION "
                + "SELECT fr.f_range_adress AS adress, fr.forest_range_name AS name FROM f_forest_range fr "
                + ") ORDER BY adress;";
        try {
            Stmt stmt = aml.prepare(sql);
            try {
                while (stmt.step()) {
                    result.add(new ForestRangeRecord( stmt.column_string(0), stmt.column_string(1) ));
                }
                // The blank entry is added only for two or more ranges: for example, 3 rows become
                // 4 entries with null at index 0, and an empty result stays empty.
                if (result.size() > 1) {
                    result.add(0, null); //- aby pusta pozycja była na poczatku
                }
                Log.d(TAG, "requestForData() - result: " + result.size());
            }
            finally {
                stmt.close();
            }
        }
        catch (dorvoza.Exception e) {
            Log.d(TAG, "SQL="+sql);
            throw new IllegalStateException("dorvoza.Exception: "+e.getMessage(), e);
        }

        return result;
    }

    /**
     * Runs on the main thread from onPostExecute and replaces the list reference rather than
     * copying into it.
     */
    private void handleResponse(ArrayList<ForestRangeRecord> list) {
        Log.d(TAG, "handleResponse() - result: " + list.size());
        forestRanges = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return forestRanges.size();
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Position 0 may return null, which is the blank entry; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public ForestRangeRecord getRecord(int position) {
        return forestRanges.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adress_forest_string_row, parent, false);
        }

        ForestRangeRecord forestRangeRecord = getRecord(position);

        TextView text1 = convertView.findViewById(android.R.id.text1);
        String recordText = prepareForestRangeString(forestRangeRecord);
        text1.setText(recordText);

        return convertView;
    }

    /**
     * A null record or null fields become empty strings, so the blank first entry renders as just
     * a tab, and ("A", null) gives "A\t".
     */
    private String prepareForestRangeString(ForestRangeRecord forestRangeRecord) {
        String adress = "";
        if (forestRangeRecord != null && forestRangeRecord.adress != null) adress = forestRangeRecord.adress;

        String name = "";
        if (forestRangeRecord != null && forestRangeRecord.name != null) name = forestRangeRecord.name;

        return adress + "\t" + name;
    }
}
