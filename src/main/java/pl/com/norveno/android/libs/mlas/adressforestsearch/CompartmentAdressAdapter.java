/*
 * Spinner adapter of compartment codes for one forest range, loaded on a background thread. It
 * first reads codes from oddz_pol and f_arodes ODDZ rows, and when that gives none, from f_arodes
 * WYDZIEL rows. If more than one code is found, an empty placeholder is put first, and the
 * drop-down shrinks row 0 to one pixel. Each load replaces the contents through clear and add,
 * which notify registered data-set observers.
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

/*oddzial*/
class CompartmentAdressAdapter extends ArrayAdapter<String> {

    private static final String TAG = "CompartmentAdressAdapter";

    private static final Integer textViewResourceId = R.layout.adress_forest_string_row;

    /**
     * -1 marks "not yet measured"; the height is taken once from the first drop-down row and
     * reused for all later rows.
     */
    private int itemHeight = -1;

    public CompartmentAdressAdapter(Context context) {
        super(context, textViewResourceId, new ArrayList<String>());
    }

    /**
     * An empty address clears the list at once on the calling thread; otherwise the query runs on
     * the thread pool and the rows are applied in onPostExecute on the main thread.
     */
    public void fillDataWithForestRange(String adress) {
        if (StringUtils.isNullOrEmpty(adress)) {
            handleDataResponse(new ArrayList<String>());
            return;
        }
        AsyncTask<String, Void, ArrayList<String>> asyncTask = new AsyncTask<String, Void, ArrayList<String>>() {

            @Override
            protected ArrayList<String> doInBackground(String... params) {
                // Falls back to subarea rows only when the compartment query returns nothing.
                ArrayList<String> dataFromOddz = requestForData(params[0]);
                if (dataFromOddz.size() > 0) {
                    return dataFromOddz;
                }
                return requestForDataFromSubarea(params[0]);
            }

            @Override
            protected void onPostExecute(ArrayList<String> strings) {
                handleDataResponse(strings);
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{adress});
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(textViewResourceId, parent, false);
        }
        TextView textView = (TextView) convertView;

        if (itemHeight == -1) {
            // Measuring with UNSPECIFIED in both directions gives the row's natural height from
            // its layout and text style.
            textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            itemHeight = textView.getMeasuredHeight();
        }

        textView.setText(getItem(position));

        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        // The height is set again on every bind because recycled views move between positions; row
        // 0 gets one pixel and every other row the measured height.
        if (position == 0) {
            layoutParams.height = 1;
        } else {
            layoutParams.height = itemHeight;
        }
        textView.setLayoutParams(layoutParams);
        return convertView;
    }

    /**
     * Both placeholders are bound to the same range address, which is matched on the first 10
     * characters. Each code is the 6 characters starting at position 12. The UNION merges oddz_pol
     * rows with f_arodes ODDZ rows, and DISTINCT removes duplicates before sorting by order_key
     * and code.
     */
    private ArrayList<String> requestForData(String adrList) {
        AMLDatabase database = AMLDatabase.getInstance();
        String compSQL =
                "SELECT DISTINCT adress FROM ( "
                        + "SELECT SUBSTR(adr_les, 12, 6) AS adress, fa.order_key FROM oddz_pol "
                        + "LEFT JOIN f_arodes fa ON fa.arodes_int_num = id_adres "
                        + "WHERE SUBSTR(adr_les, 1, 10) = ? "
                        + "UNION "
                        + "SELECT SUBSTR(adress_forest, 12, 6) AS adress, order_key FROM f_arodes "
                        + "WHERE SUBSTR(adress_forest, 1, 10) = ? AND arodes_typ_cd = 'ODDZ'"
                        + ") ORDER BY order_key, adress ;";
        Stmt statement = null;
        dorvoza.Exception exception;
        try {
            statement = database.prepare(compSQL);
            ArrayList<String> result = null;
            try {
                statement.bind(1, adrList);
                statement.bind(2, adrList);
                ArrayList<String> cursorList = new ArrayList<String>();
                while (statement.step()) {
                    cursorList.add(statement.column_string(0));
                }
                // The placeholder is added only when there is a choice to make; with one code the
                // list holds just that code.
                if (cursorList.size() > 1) {
                    cursorList.add(0, "");
                }
                result = cursorList;
            } finally {
                // The statement is closed whether or not reading succeeds.
                statement.close();
            }
            return result;
        } catch (dorvoza.Exception e) {
            Log.d(TAG, "SQL=" + compSQL);
            exception = e;
        }
        // Database errors are logged with the SQL and rethrown unchecked, so they surface from
        // doInBackground.
        throw new IllegalStateException("dorvoza.Exception" + exception.getMessage(),exception);
    }

    /**
     * Fallback source: the same 6-character code slice, taken from WYDZIEL rows of f_arodes and
     * ordered by the first 12 characters of order_key.
     */
    private ArrayList<String> requestForDataFromSubarea(String adrList){
        AMLDatabase database = AMLDatabase.getInstance();
        String compSQL =
                "SELECT DISTINCT SUBSTR(adress_forest, 12, 6) AS adress "
                + "FROM f_arodes "
                + "WHERE SUBSTR(adress_forest, 1, 10) = ? AND arodes_typ_cd = 'WYDZIEL' "
                + "ORDER BY SUBSTR(order_key, 1, 12) ;";
        Stmt statement = null;
        dorvoza.Exception exception;
        try {
            statement = database.prepare(compSQL);
            ArrayList<String> result = null;
            try {
                statement.bind(1, adrList);
                ArrayList<String> queryResult = new ArrayList<String>();
                while (statement.step()) {
                    queryResult.add(statement.column_string(0));
                }
                if (queryResult.size() > 1) {
                    queryResult.add(0, "");
                }
                result = queryResult;
            } finally {
                statement.close();
            }
            return result;
        } catch (dorvoza.Exception e) {
            Log.d(TAG, "SQL=" + compSQL);
            exception = e;
        }
        throw new IllegalStateException("dorvoza.Exception" + exception.getMessage(),exception);
    }
    /**
     * The old rows are cleared before the null check, so a null result leaves the spinner empty.
     */
    private void handleDataResponse(ArrayList<String> strings) {
        clear();
        if (strings == null) {
            return;
        }

        for (String string : strings) {
            add(string);
        }
    }

}
