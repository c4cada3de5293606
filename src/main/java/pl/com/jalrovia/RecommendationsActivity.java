/*
 * Specializes the AllNotes list screen for recommendations by supplying the hook overrides the
 * base class calls to load, filter, decorate and open notes. Every query is limited to the notes
 * owner ID read from NoteSettingsPersister. Synchronization first checks for pending
 * recommendations: if there are any, it shows DispatchConfirmationDialog, otherwise it starts
 * RecommendationsSyncActivity directly. Because the activity implements the dialog's listener,
 * onLunchSynchronization is the single method that starts syncing. While the screen is resumed, a
 * receiver for SYNC_NEEDED_BROADCAST_REQUEST rebuilds the options menu.
 */
package pl.com.jalrovia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;

import java.util.ArrayList;

import pl.com.jalrovia.sync.RecommendationsSyncActivity;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class RecommendationsActivity extends AllNotes implements DispatchConfirmationDialog.OnLunchComfirmListener {

    private static final String RECOMENDATION_LIST_HEADER_MODE = "recommendation_header_mode";
    /**
     * Action string matched both by the IntentFilter built in onResume and by the check inside the
     * receiver.
     */
    public static String SYNC_NEEDED_BROADCAST_REQUEST = "syncNeededBroadcastRequest";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.title_Recommendations);
        clearNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the receiver is active only while the
        // screen is in the foreground. The two calls must stay paired, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        registerReceiver(syncNeededReceiver, new IntentFilter(SYNC_NEEDED_BROADCAST_REQUEST));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(syncNeededReceiver);
    }

    @Override
    protected Integer[] prepareIcons() {
        return new Integer[]{R.drawable.note_sent1, R.drawable.note_locked1};
    }

    @Override
    protected Integer getIconForNote(Integer[] icons, NoteItem item){
        // Returns the first icon when either saveDate or syncDate is null or empty, and the second
        // icon only when both are set.
        return StringUtils.isNullOrEmpty(item.saveDate) || StringUtils.isNullOrEmpty(item.syncDate) ? icons[0] : icons[1];
    }

    @Override
    protected boolean isRecommendationList() {
        return true;
    }

    @Override
    public String getListHeaderName() {
        return RECOMENDATION_LIST_HEADER_MODE;
    }

    @Override
    protected ArrayList<NoteItem> prepareAllNotes(){

        // Without a positive owner ID, no database is opened and the list is empty.
        if (NoteSettingsPersister.getNotesOwnerID(RecommendationsActivity.this) > 0) {
            NotesDatabase notesDb = new NotesDatabase(RecommendationsActivity.this);
            notesDb.open();

            // The finally block closes the database even if the query throws. The returned list is
            // a new ArrayList built from the query result.
            try {
                return new ArrayList(notesDb.getRecommendationNotes(NoteSettingsPersister.getNotesOwnerID(this)));
            } finally {
                notesDb.close();
            }
        }
        return new ArrayList<>();
    }

    @Override
    protected ArrayList<NoteItem> getFilteredNotes() {
        NotesDatabase notesDb;
        notesDb = new NotesDatabase(getApplicationContext());
        notesDb.open();

        // Passes the base class filter fields in the order the query expects, with null in one
        // slot, and restricts the results to the current owner.
        ArrayList<NoteItem> notes = notesDb.getFilteredRecommendation(filterDateFrom, filterDateTo, filterDepartment, filterSection,
                filterWydzielenia, filterNoteType, filterStatus, filterRecommendation, filterPlanYear, filterPlanType, filterPlan,
                null, filterROD, filterWOD, filterDiaeter, filterNumber, recommendationDate, realizationDate, realizationStatus,
                realizationOwner, realizationResponder, orderOption, isRecommendationList(), NoteSettingsPersister.getNotesOwnerID
                        (RecommendationsActivity.this));
        notesDb.close();
        return notes;
    }

    @Override
    protected void noteDetails(int id, int pos) {
        Intent i = new Intent(this, RecommendationDetails.class);
        i.putExtra("noteID", id);
        i.putExtra("key_app_type", mAppType.toString());
        i.putExtra("notePosition", pos);
        // Request code 1 tags the result when the details screen returns.
        startActivityForResult(i, 1);
    }

    @Override
    protected void lunchSynchronizationActivity() {
        NotesDatabase notesDb = new NotesDatabase(this);
        notesDb.open();
        try {
            // If this owner has pending recommendations, sending needs confirmation first;
            // otherwise the sync screen opens at once.
            if (notesDb.hasRecommendationsToSync(NoteSettingsPersister.getNotesOwnerID(this))) {
                showDispatchConfirmation();
            } else {
                onLunchSynchronization();
            }
        } finally {
            notesDb.close();
        }
    }

    @Override
    protected void showDispatchConfirmation() {
        DispatchConfirmationDialog dialogFragment = new DispatchConfirmationDialog();
        dialogFragment.show(getSupportFragmentManager(), DispatchConfirmationDialog.TAG);
    }

    @Override
    public void onLunchSynchronization() {
        Intent intent = new Intent(this, RecommendationsSyncActivity.class);
        intent.putExtra("licence", licence);
        // Request code 432 tags the sync screen's result.
        startActivityForResult(intent, 432);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Must run after super so the item already exists in the inflated menu; deleting notes is
        // hidden on this screen.
        menu.findItem(R.id.forestinfo_delete_notes_btn).setVisible(false);
        return result;
    }

    private BroadcastReceiver syncNeededReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // invalidateOptionsMenu makes Android call onCreateOptionsMenu again, so the menu is
            // rebuilt.
            if (intent.getAction().equals(SYNC_NEEDED_BROADCAST_REQUEST)) {
                RecommendationsActivity.this.invalidateOptionsMenu();
            }
        }
    };
}
