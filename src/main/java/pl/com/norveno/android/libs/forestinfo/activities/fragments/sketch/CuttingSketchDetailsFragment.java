/*
 * Shows the details of one cutting-type forest sketch. onCreateView inflates the layout and binds
 * the text views, then starts an AsyncTask on the thread pool. The task runs a raw SQL query
 * through the hosting activity's data database, maps the single row into a ListItemSketch and
 * writes its fields into the views on the main thread. The sketch id and the single-mode flag must
 * be set through their setters before the view is created, because onCreateView is the only place
 * they are read. The id survives recreation through onSaveInstanceState, and the hosting activity
 * must implement SketchFragment.SketchActivityAccess.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.sketch;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SketchFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.GForestSketch;
import pl.com.norveno.android.libs.forestinfo.sketches.models.ListItemSketch;
import pl.com.norveno.android.libs.forestinfo.views.MarqueeTextView;

/**
 * Fragment displaying sketch details of logging type.
 */
public class CuttingSketchDetailsFragment extends Fragment {

    /**
     * Bundle key under which onSaveInstanceState stores the sketch id and onCreateView looks for
     * it.
     */
    private static final String FOREST_SKETCH_ID = "forestSketchId";

    private AppCompatActivity appCompatActivity = null;
    /**
     * The hosting activity seen through the interface that supplies the data database. It is
     * assigned by a cast in onCreateView, so an activity that does not implement the interface
     * fails there with ClassCastException.
     */
    private SketchFragment.SketchActivityAccess sketchActivityAccess;

    private MarqueeTextView adresLesny;
    private MarqueeTextView rebnia;
    private MarqueeTextView powierzchniaManipulacyjna;
    private MarqueeTextView zadrz;
    private MarqueeTextView rodzajCiec;
    private MarqueeTextView powierzchniaZredukowana;
    private MarqueeTextView orientacyjnyPoborMasy;
    private MarqueeTextView powierzchniaDoOdnowienia;
    private MarqueeTextView rodzajObiektuSelekcyjnego;
    private MarqueeTextView typSiedliskowyDrzewostanu;
    private MarqueeTextView typDrzewostanu;
    private MarqueeTextView uwagi;

    /**
     * Id of the sketch to display, bound into the query through String.valueOf, so a null id is
     * sent as the text "null".
     */
    private Long forestSketchId;

    private boolean mSearchRunning = false;

    /**
     * Read only in onCreateView, where true shows the lower table title and false hides it;
     * changing it later has no effect until the view is created again.
     */
    private boolean isInSingleMode = false;

    public CuttingSketchDetailsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nowhere to attach the view, so nothing is inflated and no
        // query starts.
        if (container == null) {
            return null;
        }

        // A saved id replaces the current field value, so a recreated fragment shows the same
        // sketch as before, even if a different id was set in between.
        if ((savedInstanceState != null) && (savedInstanceState.containsKey(FOREST_SKETCH_ID))) {
            forestSketchId = savedInstanceState.getLong(FOREST_SKETCH_ID);
        }

        appCompatActivity = (AppCompatActivity) getActivity();
        sketchActivityAccess = (SketchFragment.SketchActivityAccess) getActivity();

        View view = inflater.inflate(R.layout.forestinfo_sketch_details_cutting, container, false);

        view.findViewById(R.id.forestinfo_lower_table_title)
                .setVisibility(isInSingleMode ? View.VISIBLE : View.GONE);

        adresLesny = view.findViewById(R.id.forestinfo_sketch_details_cutting_adres_lesny);
        rebnia = view.findViewById(R.id.forestinfo_sketch_details_cutting_rebnia);

        powierzchniaManipulacyjna = view.findViewById(R.id.forestinfo_sketch_details_cutting_powierzchnia_manipulacyjna);
        zadrz = view.findViewById(R.id.forestinfo_sketch_details_cutting_zadrz);
        rodzajCiec = view.findViewById(R.id.forestinfo_sketch_details_cutting_rodzaj_ciec);
        powierzchniaZredukowana = view.findViewById(R.id.forestinfo_sketch_details_cutting_powierzchnia_zredukowana);
        orientacyjnyPoborMasy = view.findViewById(R.id.forestinfo_sketch_details_cutting_orientacyjny_pobor_masy);

        powierzchniaDoOdnowienia = view.findViewById(R.id.forestinfo_sketch_details_cutting_powierzchnia_do_odnowienia);
        rodzajObiektuSelekcyjnego = view.findViewById(R.id.forestinfo_sketch_details_cutting_rodzaj_obiektu_selekcyjnego);
        typSiedliskowyDrzewostanu = view.findViewById(R.id.forestinfo_sketch_details_cutting_typ_siedliskowy_drzewostanu);
        typDrzewostanu = view.findViewById(R.id.forestinfo_sketch_details_cutting_typ_drzewostanu);
        uwagi = view.findViewById(R.id.forestinfo_sketch_details_cutting_uwagi);

        mSearchRunning = true;
        // The query runs in doInBackground off the main thread, and the views are touched only in
        // onPostExecute, which runs on the main thread.
        AsyncTask<Void, Void, ListItemSketch> task = new AsyncTask<Void, Void, ListItemSketch>() {
            @Override
            protected ListItemSketch doInBackground(Void... params) {
                try {
                    // The left joins keep the sketch row when it has no replanting or cutting row,
                    // and those columns then come back null. The inner join with f_arodes drops
                    // the row entirely when no matching arodes record exists. substr(..., 9)
                    // returns the address from its ninth character on, so a 20-character address
                    // yields its last 12 characters.
                    GenericRawResults<ListItemSketch> result = sketchActivityAccess.getDataDb().getDao(GForestSketch.class).queryRaw("SELECT gfs.forest_sketch_id, " +
                                    "gfs.sketch_type_cd, " +
                                    "fa.adress_forest, " +
                                    "substr(fa.adress_forest, 9), " +
                                    "gfs.validate_status, " +
                                    "gfs.insert_date, " +
                                    "gfs.plan_year, " +
                                    "gfs.user_id,   " +
                                    "grs.measure_cd, " +
                                    "gcs.site_type_cd, " +
                                    "grs.cut_year, " +
                                    "grs.soil_prep_method_cd, " +
                                    " grs.arod_goal_u, " +
                                    "gcs.measure_cd, " +
                                    "gcs.cutting_type, " +
                                    "gcs.large_timber_perc, " +
                                    "gcs.standdensity_index, " +
                                    " gfs.arodes_int_num, " +
                                    "sketch_comment, " +
                                    "gcs.cut_area, " +
                                    "gcs.redc_area, " +
                                    "gcs.clump_area, " +
                                    " grs.lmp_type_cd, " +
                                    "grs.arod_goal_d " +
                                    " FROM g_forest_sketch gfs " +
                                    " left join g_repl_sketch grs on grs.forest_sketch_id = gfs.forest_sketch_id" +
                                    " left join g_cut_sketch gcs on gfs.forest_sketch_id = gcs.forest_sketch_id" +
                                    " join f_arodes fa on fa.arodes_int_num = gfs.arodes_int_num " +
                                    " where gfs.forest_sketch_id = ?",
                            new RawRowMapper<ListItemSketch>() {
                                @Override
                                public ListItemSketch mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                                    // The mapper reads columns by position, so the SELECT list
                                    // order must match these arguments. Index 0 and index 17 can
                                    // be parsed without a null check because the WHERE clause and
                                    // the equality join make them non-null. Empty area columns at
                                    // 19 to 21 become null instead of failing Float.valueOf, and
                                    // an empty insert date at index 5 becomes "".
                                    return new ListItemSketch(
                                            Long.valueOf(resultColumns[0]),
                                            resultColumns[1],
                                            resultColumns[2],
                                            resultColumns[3],
                                            resultColumns[4],
                                            StringUtils.isNullOrEmpty(resultColumns[5])?"":resultColumns[5],
                                            resultColumns[6],
                                            resultColumns[7],
                                            resultColumns[8],
                                            resultColumns[9],
                                            resultColumns[10],
                                            resultColumns[11],
                                            resultColumns[12],
                                            resultColumns[13],
                                            resultColumns[14],
                                            resultColumns[15],
                                            resultColumns[16],
                                            false,
                                            Integer.valueOf(resultColumns[17]),
                                            resultColumns[18],
                                            StringUtils.isNullOrEmpty(resultColumns[19])?null:Float.valueOf(resultColumns[19]),
                                            StringUtils.isNullOrEmpty(resultColumns[20])?null:Float.valueOf(resultColumns[20]),
                                            StringUtils.isNullOrEmpty(resultColumns[21])?null:Float.valueOf(resultColumns[21]),
                                            resultColumns[22],
                                            resultColumns[23]
                                    );
                                }
                            },
                            String.valueOf(forestSketchId)
                    );
                    List<ListItemSketch> res = result.getResults();
                    // Only the first row is used, and an empty result gives null. With several
                    // matching replanting or cutting rows, the left joins return more than one row
                    // and the rest are ignored.
                    return (res == null || res.isEmpty() ? null : res.get(0));
                } catch (SQLException e) {
                    // The SQLException is wrapped as unchecked because doInBackground cannot
                    // declare checked exceptions, so it propagates out of the background task.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(ListItemSketch listItemSketch) {
                // When no row matched, every view keeps the text it was given by the layout.
                if (listItemSketch == null) {
                    return;
                }
                adresLesny.setText(listItemSketch.addressForest);
                rebnia.setText(listItemSketch.measureCdZ);
                // "%.2f" uses the default locale, so an area of 1.5 is shown as 1.50 or 1,50
                // depending on the device settings.
                powierzchniaManipulacyjna.setText(String.format("%.2f", listItemSketch.cutArea));
                zadrz.setText(listItemSketch.standdensityIndex);
                rodzajCiec.setText(listItemSketch.cuttingType);
                powierzchniaZredukowana.setText(String.format("%.2f", listItemSketch.redcArea));
                orientacyjnyPoborMasy.setText(listItemSketch.largeTimberPerc);
                powierzchniaDoOdnowienia.setText(String.format("%.2f", listItemSketch.clumpArea));
                rodzajObiektuSelekcyjnego.setText(listItemSketch.lmpTypeCd);
                typSiedliskowyDrzewostanu.setText(listItemSketch.siteTypeCd);
                typDrzewostanu.setText( listItemSketch.arodGoalD);
                // The comment is shown after a localized title. Only the title characters are made
                // bold.
                String uwagiTitle = uwagi.getContext().getString(R.string.forestinfo_sketch_details_cutting_uwagi);
                StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
                SpannableStringBuilder ssb = new SpannableStringBuilder(uwagiTitle + listItemSketch.sketchComment);
                // The span runs from 0 to the title length. SPAN_INCLUSIVE_EXCLUSIVE extends the
                // bold to text inserted at the start but not to text inserted right after the
                // title.
                ssb.setSpan(boldSpan, 0, uwagiTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                uwagi.setText(ssb);
            }
        };

        // THREAD_POOL_EXECUTOR lets this load run in parallel with other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is written only when set, so after a restore without it the check in onCreateView
        // finds no key and the field keeps whatever value it already has.
        if (forestSketchId != null) {
            outState.putLong(FOREST_SKETCH_ID, forestSketchId);
        }
    }

    /**
     * Must be called before the view is created, since the query is started from onCreateView.
     */
    public void setForestSketchId(Long forestSketchId) {
        this.forestSketchId = forestSketchId;
    }

    /**
     * Takes effect only if called before onCreateView, which is where the title visibility is
     * applied.
     */
    public void setInSingleMode(boolean inSingleMode) {
        this.isInSingleMode = inSingleMode;
    }
}
