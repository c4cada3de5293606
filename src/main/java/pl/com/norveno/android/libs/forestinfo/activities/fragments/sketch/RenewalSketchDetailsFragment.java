/*
 * Shows the renewal details of a single forest sketch. onCreateView restores the sketch id from
 * saved state, inflates the layout and finds its text views. It then starts a background query
 * that joins the sketch with its renewal, cutting and stand rows. The first mapped row is written
 * into the views on the main thread. The host activity must implement
 * SketchFragment.SketchActivityAccess, which supplies the database. setForestSketchId and
 * setInSingleMode take effect only if called before the view is created.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.sketch;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SketchFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.GForestSketch;
import pl.com.norveno.android.libs.forestinfo.sketches.models.ListItemSketch;
import pl.com.norveno.android.libs.forestinfo.views.MarqueeTextView;

public class RenewalSketchDetailsFragment extends Fragment {

    /**
     * Bundle key under which the sketch id survives recreation of the fragment.
     */
    private static final String FOREST_SKETCH_ID = "forestSketchId";

    private AppCompatActivity appCompatActivity = null;
    /**
     * Same object as the host activity, used on the worker thread to reach the database.
     */
    private SketchFragment.SketchActivityAccess sketchActivityAccess;
    private MarqueeTextView adresLesny;
    private MarqueeTextView odnowieniePoRebni;
    private MarqueeTextView powierzchniaManipulacyjna;
    private MarqueeTextView skladGatUprawy;
    private MarqueeTextView powZredukowanaDoOdnowienia;
    private MarqueeTextView rokWykonaniaCiec;
    private MarqueeTextView powierzchniaDoOdnowienia;
    private MarqueeTextView rodzajObiektuSelekcyjnego;
    private MarqueeTextView gatunkiPochodne;
    private MarqueeTextView typSiedliskowyDrzewostanu;
    private MarqueeTextView typDrzewostanu;
    private MarqueeTextView uwagi;

    private MarqueeTextView sposobPrzygotowaniaGleby;

    /**
     * Query parameter; if it was never set, String.valueOf passes the text "null".
     */
    private Long forestSketchId;

    private boolean mSearchRunning = false;
    /**
     * Read only in onCreateView, so a later change does not affect a view that already exists.
     */
    private boolean isInSingleMode = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Without a parent container no view is built and no query runs.
        if (container == null) {
            return null;
        }

        // A saved id replaces any id given through setForestSketchId.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(FOREST_SKETCH_ID)) {
                forestSketchId = savedInstanceState.getLong(FOREST_SKETCH_ID);
            }
        }

        // Both casts throw ClassCastException if the host activity is not of these types.
        appCompatActivity = (AppCompatActivity) getActivity();
        sketchActivityAccess = (SketchFragment.SketchActivityAccess) getActivity();

        final View rootView = inflater.inflate(R.layout.forestinfo_sketch_details_renewal, container, false);

        // In single mode the lower table title is hidden.
        rootView.findViewById(R.id.forestinfo_lower_table_title).setVisibility((isInSingleMode) ? View.GONE : View.VISIBLE);

        adresLesny = rootView.findViewById(R.id.forestinfo_sketch_details_renewal_adres_lesny);
        odnowieniePoRebni = rootView.findViewById(R.id.forestinfo_sketch_details_renewal_odnowienie_po_rebni);
        powierzchniaManipulacyjna = rootView.findViewById(R.id.forestinfo_sketch_details_renewal_powierzchnia_manipulacyjna);
        skladGatUprawy = rootView.findViewById(R.id.forestinfo_sketch_details_renewal_sklad_gat_uprawy);
        powZredukowanaDoOdnowienia = rootView.findViewById(R.id.forestinfo_sketch_details_renewal_pow_zredukowana_do_odnowienia);
        rokWykonaniaCiec = rootView.findViewById(R.id.forestinfo_sketch_details_renewal_rok_wykonania_ciec);
        powierzchniaDoOdnowienia = rootView.findViewById(R.id.forestinfo_sketch_details_renewal_powierzchnia_do_odnowienia);
        sposobPrzygotowaniaGleby = rootView.findViewById(R.id.forestinfo_sketch_details_renewal_sposob_przygotowania_gleby);
        rodzajObiektuSelekcyjnego = rootView.findViewById(R.id.forestinfo_sketch_details_renewal_rodzaj_obiektu_selekcyjnego);
        gatunkiPochodne = rootView.findViewById(R.id.forestinfo_sketch_details_renewal_gatunki_pochodne);
        typSiedliskowyDrzewostanu = rootView.findViewById(R.id.forestinfo_sketch_details_renewal_typ_siedliskowy_drzewostanu);
        typDrzewostanu = rootView.findViewById(R.id.forestinfo_sketch_details_renewal_typ_drzewostanu);
        uwagi = rootView.findViewById(R.id.forestinfo_sketch_details_renewal_uwagi);

        mSearchRunning = true;
        // Runs on THREAD_POOL_EXECUTOR, so this query does not wait behind other AsyncTasks in the
        // default serial queue.
        new AsyncTask<Void, Void, ListItemSketch>() {

            @Override
            protected ListItemSketch doInBackground(final Void... ignored) {

                // Column positions 0 to 24 must match the indexes read in mapRow. The left joins
                // keep sketches that have no renewal or cutting row, and their columns then come
                // back null. The inner join drops any sketch without a matching f_arodes row.
                // Column 3 is the address from its ninth character on.
                String sql = "SELECT gfs.forest_sketch_id, gfs.sketch_type_cd, fa.adress_forest," +
                        " substr(fa.adress_forest, 9), gfs.validate_status, gfs.insert_date," +
                        " gfs.plan_year, gfs.user_id,   grs.measure_cd, grs.site_type_cd," +
                        " grs.cut_year, grs.soil_prep_method_cd,  grs.arod_goal_u, gcs.measure_cd," +
                        " gcs.cutting_type, gcs.large_timber_perc, gcs.standdensity_index, " +
                        " gfs.arodes_int_num, sketch_comment, grs.cut_area, grs.repl_area, grs.clump_area, " +
                        " grs.lmp_type_cd, grs.arod_goal_d, grs.lmp_species " +
                        " FROM g_forest_sketch gfs " +
                        " left join g_repl_sketch grs on grs.forest_sketch_id = gfs.forest_sketch_id" +
                        " left join g_cut_sketch gcs on gfs.forest_sketch_id = gcs.forest_sketch_id" +
                        " join f_arodes fa on fa.arodes_int_num = gfs.arodes_int_num " +
                        " where gfs.forest_sketch_id = ?";

                try {

                    // The id is bound to the single ? placeholder.
                    final List<ListItemSketch> list = sketchActivityAccess
                            .getDataDb()
                            .getDao(GForestSketch.class)
                            .queryRaw(sql, new RawRowMapper<ListItemSketch>() {

                                @Override
                                public ListItemSketch mapRow(final String[] columnNames, final String[] resultColumns) throws SQLException {

                                    // Empty insert dates become "" and empty areas become null
                                    // Floats, e.g. cut_area "1.5" becomes 1.5f. arodes_int_num is
                                    // parsed without a check because the inner join requires it to
                                    // be present.
                                    ListItemSketch sketch = new ListItemSketch(
                                            Long.valueOf(resultColumns[0]), resultColumns[1],
                                            resultColumns[2], resultColumns[3],
                                            resultColumns[4],
                                            (StringUtils.isNullOrEmpty(resultColumns[5])) ? "" : resultColumns[5],
                                            resultColumns[6], resultColumns[7],
                                            resultColumns[8], resultColumns[9],
                                            resultColumns[10], resultColumns[11],
                                            resultColumns[12], resultColumns[13],
                                            resultColumns[14], resultColumns[15],
                                            resultColumns[16], false,
                                            Integer.valueOf(resultColumns[17]), resultColumns[18],
                                            (StringUtils.isNullOrEmpty(resultColumns[19])) ? null : Float.valueOf(resultColumns[19]),
                                            (StringUtils.isNullOrEmpty(resultColumns[20])) ? null : Float.valueOf(resultColumns[20]),
                                            (StringUtils.isNullOrEmpty(resultColumns[21])) ? null : Float.valueOf(resultColumns[21]),
                                            resultColumns[22], resultColumns[23]
                                    );
                                    // lmpSpecies is not a constructor argument, so it is assigned
                                    // afterwards.
                                    sketch.lmpSpecies = resultColumns[24];
                                    return sketch;
                                }

                            }, String.valueOf(forestSketchId)).getResults();

                    // Several renewal or cutting rows for one sketch would yield several rows;
                    // only the first one is shown.
                    return (list != null && !list.isEmpty()) ? list.get(0) : null;

                } catch (SQLException e) {

                    // Wraps the checked exception so it leaves doInBackground, and onPostExecute
                    // is then not called.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(final ListItemSketch listItem) {

                // No sketch found for the given id
                if (listItem == null) {
                    // The views keep their layout defaults.
                    return;
                }

                adresLesny.setText(listItem.addressForest);
                odnowieniePoRebni.setText(listItem.measureCdO);
                // "%.2f" uses the default locale, so 1.5 shows as "1.50" or "1,50". A null area
                // prints as "null". The trailing 2 has no matching specifier and is ignored.
                powierzchniaManipulacyjna.setText(String.format("%.2f", listItem.cutArea, 2));
                skladGatUprawy.setText(listItem.skladGatUp);
                powZredukowanaDoOdnowienia.setText(String.format("%.2f", listItem.redcArea, 2));
                rokWykonaniaCiec.setText(listItem.cutYear);
                powierzchniaDoOdnowienia.setText(String.format("%.2f", listItem.clumpArea, 2));
                rodzajObiektuSelekcyjnego.setText(listItem.lmpTypeCd);
                gatunkiPochodne.setText(listItem.lmpSpecies);
                typSiedliskowyDrzewostanu.setText(listItem.siteTypeCd);

                typDrzewostanu.setText(listItem.arodGoalD);

                // The label text comes from a resource and is placed in front of the value.
                String bold = uwagi.getContext().getString(R.string.forestinfo_sketch_details_renewal_sposob_przygotowania_gleby);
                // A null code is appended as the text "null".
                SpannableStringBuilder ssMethodCd = new SpannableStringBuilder(bold + listItem.soilPrepMethodCd);
                StyleSpan bss = new StyleSpan(Typeface.BOLD);
                // Bolds only the label, e.g. a 10-character label bolds characters 0 to 9. The
                // style does not extend to text appended later.
                ssMethodCd.setSpan(bss, 0, bold.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                sposobPrzygotowaniaGleby.setText(ssMethodCd);

                bold = uwagi.getContext().getString(R.string.forestinfo_sketch_details_renewal_uwagi);
                // The same StyleSpan is reused for the comment's label.
                ssMethodCd = new SpannableStringBuilder(bold + listItem.sketchComment);
                ssMethodCd.setSpan(bss, 0, bold.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                uwagi.setText(ssMethodCd);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Returned before the query finishes, so the views are filled in later.
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // forestSketchId is unboxed here, so it is saved only when an id is set.
        if (forestSketchId != null) {
            outState.putLong(FOREST_SKETCH_ID, forestSketchId);
        }
    }

    /**
     * Must be called before the view is created, or the query uses the previous value.
     */
    public void setForestSketchId(Long forestSketchId) {
        this.forestSketchId = forestSketchId;
    }


    public void setInSingleMode(boolean inSingleMode) {
        isInSingleMode = inSingleMode;
    }

}
