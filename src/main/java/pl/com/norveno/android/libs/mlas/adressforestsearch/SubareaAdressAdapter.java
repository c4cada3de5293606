/*
 * Backs a drop-down of subarea addresses within one compartment of a forest range.
 * fillDataForCompartment hands both keys to a thread-pool task that queries the database; on the
 * main thread, handleDataResponse clears the adapter and adds the new strings. When more than one
 * subarea is found, an empty string is put first, and getDropDownView shrinks position 0 to one
 * pixel so it acts as a blank choice.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

class SubareaAdressAdapter extends ArrayAdapter<String> {

    private static final String TAG = SubareaAdressAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final Integer textViewResourceId = R.layout.adress_forest_string_row;
    /**
     * Height in pixels measured for drop-down rows; -1 until the first row is measured.
     */
    private int itemHeight = -1;

    public SubareaAdressAdapter(Context context) {
		super(context, R.layout.adress_forest_string_row, new ArrayList<String>());
	}

	public void fillDataForCompartment(String forestRangeAddress, String compartmentNumber) {
        AsyncTask<String, Void, ArrayList<String>> requestExecutor =
                new AsyncTask<String, Void, ArrayList<String>>() {
                    @Override
                    protected ArrayList<String> doInBackground(String... params) {
                        // params[0] is the range address and params[1] the compartment number, in
                        // the order passed to executeOnExecutor.
                        return requestForData(params[0], params[1]);
                    }

                    @Override
                    protected void onPostExecute(ArrayList<String> result) {
                        handleDataResponse(result);
                    }
                };
        requestExecutor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, forestRangeAddress, compartmentNumber);
    }

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(textViewResourceId, parent, false);
        }

        final TextView textView = (TextView) convertView;


        // Measured once from the first row, which may not have been laid out yet.
        if (itemHeight == -1) {
			int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			textView.measure(unspecified, unspecified);
			itemHeight = textView.getMeasuredHeight();
		}

        String item = getItem(position);
		textView.setText(item);

        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        // The height is set on every call, so a recycled view that once held position 0 gets its
        // full height back.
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

    private ArrayList<String> requestForData(String forestRangeAddress, String compartmentNumber) {
		ArrayList<String> result = new ArrayList<String>();

		// If either key is null or empty, the database is not touched, and the empty list clears
		// the adapter.
		if (StringUtils.isNullOrEmpty(forestRangeAddress) || StringUtils.isNullOrEmpty(compartmentNumber)) {
			return result;
		}

		AMLDatabase aml = AMLDatabase.getInstance();
		// Takes wydz_pol rows whose adr_les characters 1–10 equal the range address and characters
		// 12–17 equal the compartment, and selects the text from character 19 on. The left join to
		// f_arodes supplies order_key, so rows sort by it first and by subarea text second, and
		// rows without a match are kept.
		String sql = "SELECT adress FROM ( "
				+ "SELECT distinct SUBSTR(adr_les, 19) AS adress, fa.order_key "
				+ "FROM wydz_pol "
                + "LEFT JOIN f_arodes fa ON  fa.arodes_int_num=wydz_pol.id_adres "
				+ "WHERE SUBSTR(adr_les, 1, 10) = ? AND SUBSTR(adr_les, 12, 6) = ? "
                + ") ORDER BY order_key, adress ;";
		try {
			Stmt stmt = aml.prepare(sql);
			try {
				stmt.bind(1, forestRangeAddress);
				stmt.bind(2, compartmentNumber);
				while (stmt.step()) {
					String subarea = stmt.column_string(0);
					result.add(subarea);
				}
				// For example, 3 subareas become 4 entries with "" at index 0, while a single
				// subarea is left alone.
				if (result.size() > 1) {
					result.add(0, StringUtils.EMPTY); //- aby pusta pozycja była na poczatku
				}
				Log.d(TAG, "records count="+result.size());
			}
			finally {
				stmt.close();
			}
		}
		catch (dorvoza.Exception e) {
			Log.i(TAG, "SQL="+sql);
			throw new IllegalStateException("dorvoza.Exception: "+e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Clearing comes first, so a null result leaves the list empty rather than still showing the
	 * previous compartment's subareas.
	 */
	private void handleDataResponse(ArrayList<String> result) {
        clear();

        if (result == null) {
            return;
        }

        for (String item : result) {
            add(item);
        }
    }
}
