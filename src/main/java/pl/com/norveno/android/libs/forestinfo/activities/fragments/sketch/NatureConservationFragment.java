/*
 * Shows nature-conservation data for the sketch that the hosting activity currently holds. While
 * resumed, the fragment listens to its parent SketchFragment for selection changes. Each change,
 * or a resume with a non-empty selection, schedules loadData on a Handler, delayed by 500 ms
 * unless marked immediate. loadData chooses the cutting or replanting table from the sketch type
 * and queries it on a worker thread. It then posts the first row's six fields back to the text
 * views. The parent must be a SketchFragment, and the activity must implement
 * SketchFragment.SketchActivityAccess.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.sketch;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SketchFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.GForestSketch;
import pl.com.norveno.android.libs.forestinfo.sketches.models.ListItemSketch;
import pl.com.norveno.android.libs.forestinfo.views.MarqueeTextView;

/**
 * A simple {@link Fragment} subclass that displays information about the nature
 * conservation for the current forest sketch.
 */
public class NatureConservationFragment extends Fragment implements SketchFragment.SketchSelectionChangedListener {

    /**
     * The host activity. loadData casts it to SketchActivityAccess to get the current sketch and
     * the database.
     */
    private AppCompatActivity mForestInfo = null;
    /**
     * The parent fragment, which supplies the current selection and the listener registration. It
     * is set by a cast in onCreateView, so any other parent type fails there.
     */
    private SketchFragment mSketches = null;
    /**
     * Latest selection from the parent; onResume uses its size to decide whether to load at once.
     */
    private List<String> mSelectedSketches = null;

    /**
     * Handler on the looper of the thread that constructs the fragment. Removing the pending
     * runnable before each post keeps at most one scheduled load.
     */
    private final Handler mHandler = new Handler();
    /**
     * A single shared instance, so removeCallbacks can find and cancel a load that is already
     * queued.
     */
    private final Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            loadData();
        }
    };

    private MarqueeTextView typSiedliskaPrzyrodniczego;
    private MarqueeTextView obszaryChronione;
    private MarqueeTextView obszarNatura2000;
    private MarqueeTextView strefaOchronyZwierzat;
    private MarqueeTextView gatunkiChronionePrawem;
    private MarqueeTextView informacjeDodatkowe;

    /**
     * Set when a load starts and cleared in its finally block on the worker thread;
     * setUserVisibleHint reads it to show the progress indicator.
     */
    private boolean mSearchRunning = false;

    public NatureConservationFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is built, and the view fields stay null.
        if (container == null) {
            return null;
        }

        mForestInfo = (AppCompatActivity) getActivity();
        mSketches = (SketchFragment) getParentFragment();

        View view = inflater.inflate(R.layout.forestinfo_sketch_nature_conservation, container, false);

        typSiedliskaPrzyrodniczego = view.findViewById(R.id.forestinfo_nature_conservation_typ_siedliska_przyrodniczego);
        obszaryChronione = view.findViewById(R.id.forestinfo_nature_conservation_obszary_chronione);
        obszarNatura2000 = view.findViewById(R.id.forestinfo_nature_conservation_obszar_natura_2000);
        strefaOchronyZwierzat = view.findViewById(R.id.forestinfo_nature_conservation_strefa_ochrony_zwierzat);
        gatunkiChronionePrawem = view.findViewById(R.id.forestinfo_nature_conservation_gatunki_chronione_prawem);
        informacjeDodatkowe = view.findViewById(R.id.forestinfo_nature_conservation_additional_info);

        return view;
    }

    @Override
    public void onSketchSelectionChanged(List<String> selectedSketches, HashMap<String, Integer> sketchIndices, boolean immediate, boolean noFocus) {
        mSelectedSketches = selectedSketches;
        if (immediate) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        } else {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.postDelayed(mSearchRunnable, 500);
        }
    }

    @Override
    public void onResume() {
        // Registration happens only while resumed and is undone in onPause, so selection changes
        // arriving while paused are not delivered here.
        mSketches.addSketchSelectionChangedListener(this);
        mSelectedSketches = mSketches.getSelectedSketches();
        // With an empty selection nothing is loaded now; a later selection change can still
        // trigger a load.
        if (mSelectedSketches.size() > 0) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler.post(mSearchRunnable);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        mSketches.removeSketchSelectionChangedListener(this);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The progress indicator is shown only when the tab becomes visible while a load is
        // running, and hidden in every other case. It is re-evaluated only when this hint changes.
        if (mForestInfo != null)
            if (isVisibleToUser && mSearchRunning)
                mForestInfo.setProgressBarIndeterminateVisibility(true);
            else
                mForestInfo.setProgressBarIndeterminateVisibility(false);
    }

    private void loadData() {
        mSearchRunning = true;

        // Each call creates its own single-thread executor, so two loads started close together
        // can run at the same time and finish in either order.
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final GForestSketch forestSketch = ((SketchFragment.SketchActivityAccess) mForestInfo).getForestSketch();
                final String forestSketchId = String.valueOf(forestSketch.getForestSketchId());

                // Only the harvesting type, matched ignoring case, reads g_cut_sketch; every other
                // type code reads g_repl_sketch.
                final boolean isHarvestingSketch = forestSketch.getSketchTypeCd().equalsIgnoreCase(ListItemSketch.Type.ZREBOWY.typeCd);
                String tableName = (isHarvestingSketch ? "g_cut_sketch" : "g_repl_sketch");

                // The table name comes only from the two literals above, and the sketch id is
                // bound as a query parameter.
                final String query = "SELECT natural_habitat, land_protect_areas, natura2k_area_cd, "
                        + " animal_protect_species, law_protect_species, additional_info"
                        + " FROM " + tableName + " WHERE forest_sketch_id = ?";

                try {
                    final List<NatureConservation> result = ((SketchFragment.SketchActivityAccess) mForestInfo)
                            .getDataDb()
                            .getDao(GForestSketch.class)
                            .queryRaw(query, new RawRowMapper<NatureConservation>() {
                                @Override
                                public NatureConservation mapRow(String[] columnNames, String[] resultColumns) {
                                    // The six columns are taken in the SELECT order, so reordering
                                    // the query also requires changing this constructor call.
                                    return new NatureConservation(resultColumns[0], resultColumns[1], resultColumns[2], resultColumns[3], resultColumns[4], resultColumns[5]);
                                }
                            }, forestSketchId)
                            .getResults();

                    // An empty result leaves the views showing whatever they showed before.
                    if (!result.isEmpty()) {
                        // Posting through a view runs the updates on the main thread, which is the
                        // only thread allowed to change views; only the first row is shown.
                        typSiedliskaPrzyrodniczego.post(new Runnable() {
                            @Override
                            public void run() {
                                NatureConservation natureConservation = result.get(0);

                                typSiedliskaPrzyrodniczego.setText(natureConservation.naturalHabitat);
                                obszaryChronione.setText(natureConservation.landProtectAreas);
                                obszarNatura2000.setText(natureConservation.natura2kAreaCd);
                                strefaOchronyZwierzat.setText(natureConservation.animalProtectSpecies);
                                gatunkiChronionePrawem.setText(natureConservation.lawProtectSpecies);
                                informacjeDodatkowe.setText(natureConservation.additionalInfo);
                            }
                        });
                    }
                } catch (SQLException e) {
                    // A query failure is logged, and the displayed values stay as they were.
                    Log.e("NatureConservationFragment", "Could not load data for the nature conservation tab", e);
                } finally {
                    // The flag is cleared on success and failure alike, before the posted view
                    // update has necessarily run.
                    mSearchRunning = false;
                }
            }
        });
    }

    /**
     * Holds the six text columns of one query row, in the order they are selected.
     */
    private static class NatureConservation {
        public String naturalHabitat;
        public String landProtectAreas;
        public String natura2kAreaCd;
        public String animalProtectSpecies;
        public String lawProtectSpecies;
        public String additionalInfo;

        public NatureConservation(String naturalHabitat, String landProtectAreas, String natura2kAreaCd, String animalProtectSpecies, String lawProtectSpecies, String additionalInfo) {
            this.naturalHabitat = naturalHabitat;
            this.landProtectAreas = landProtectAreas;
            this.natura2kAreaCd = natura2kAreaCd;
            this.animalProtectSpecies = animalProtectSpecies;
            this.lawProtectSpecies = lawProtectSpecies;
            this.additionalInfo = additionalInfo;
        }
    }
}
