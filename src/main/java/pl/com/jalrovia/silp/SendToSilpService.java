/*
 * Background worker that sends notes to SILP and reports back through local broadcasts to
 * SendToSilpActivity's receiver. Each request takes the filter, document number and password, and
 * loads the matching notes marked TO_SEND. It checks that they belong to exactly one unit, builds
 * a plan-control document and posts it to the address and port from AppProperties. On success it
 * records the returned SILP number on the notes. A progress message goes out before each stage,
 * and one result broadcast ends each request, while a static flag tells the activity whether work
 * is in progress.
 */
package pl.com.jalrovia.silp;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.jalrovia.NoteItem;
import pl.com.jalrovia.NoteItemToSilp;
import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SendToSilpService extends IntentService {
    public static String FILTER = "filter";
    public static String DOC_NR = "docNr";
    public static String PASS = "pass";

    /**
     * Static, so isCurrentlyRunning can be asked without a service instance. IntentService handles
     * one intent at a time on its worker thread, and the flag is set true at the start of each one
     * and false at its end.
     */
    private static AtomicBoolean DOING_WORK = new AtomicBoolean();

    public static boolean isCurrentlyRunning() {
        return DOING_WORK.get();
    }

    public SendToSilpService() {
        super("SendToSilpService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        DOING_WORK.set(true);

        if(workIntent != null && workIntent.hasExtra(DOC_NR) && workIntent.hasExtra(PASS)
                && workIntent.hasExtra(FILTER)) {
            String docNr = workIntent.getStringExtra(DOC_NR);
            String pass = workIntent.getStringExtra(PASS);
            NotesFilter filter = workIntent.getParcelableExtra(FILTER);

            publishProgress(getString(R.string.notes_to_silp_service_preparing_notes));
            List<NoteItemToSilp> notesToSilp = prepareNotesToSend(docNr, filter);
            String unitId = determineUnitId(notesToSilp);
            // A missing or mixed unit ends the request here with the error broadcast from
            // isUnitIdValid, so nothing is sent.
            if( isUnitIdValid(unitId)) {
                publishProgress(getString(R.string.notes_to_silp_service_sending_notes));
                Odpowiedz result = sendNotes(pass, notesToSilp, docNr, unitId);
                // The SILP number is saved only on success. A null result (parse failure) or a
                // failed reply leaves the notes unmarked, but the outcome is still broadcast.
                if(result != null && result.isSuccessful()) {
                    publishProgress(getString(R.string.notes_to_silp_service_save_silp_nr));
                    saveSilpNr(result, notesToSilp, docNr);
                }
                publishResult(result);
            }
        } else {
            // Missing extras are reported as the generic unknown error.
            publishResult(null);
        }
        DOING_WORK.set(false);
    }

    /**
     * Publishes the error itself, so callers must not broadcast again when it returns false. Both
     * errors carry the status "BLAD", which publishResult reports as failure because only "OK"
     * counts as success.
     */
    private boolean isUnitIdValid(String unitId) {
        if(unitId == null) {
            publishResult(new Odpowiedz(
                    getString(R.string.notes_to_silp_service_notes_without_address_forest),
                    "BLAD", null, null));
            return false;
        } else if(unitId.equals("")) {
            publishResult(new Odpowiedz(
                    getString(R.string.notes_to_silp_service_multiple_units),
                    "BLAD", null, null));
            return false;
        } else {
            return true;
        }
    }

    // null when the notes have no unit, empty when they span several units
    private String determineUnitId(List<NoteItemToSilp> notesToSilp) {
        NotesDatabase notesDatabase = new NotesDatabase(getApplicationContext());
        notesDatabase.open();
        List<String> unitsList = notesDatabase.getUnitIdOfNotes(notesToSilp);
        notesDatabase.close();
        // A single unit id is wrapped as "n" + id + "prod". For example, one unit "17" gives
        // "n17prod".
        if(unitsList.size() == 1)
            return "n"+unitsList.get(0)+"prod";
        else if(unitsList.size() > 1)
            return "";
        else
            return null;
    }

    private void saveSilpNr(Odpowiedz result, List<NoteItemToSilp> notesToSilp, String docNr) {
        NotesDatabase notesDatabase = new NotesDatabase(this);
        notesDatabase.open();
        // Marks the sent notes with the number the reply returned, together with docNr.
        notesDatabase.setNotesSentToSilp(notesToSilp, result.silpNr, docNr);
        notesDatabase.close();
    }

    private Odpowiedz sendNotes(String pass, List<NoteItemToSilp> notesToSilp, String docNr, String unitId) {
        InputParameters inputParams;
        try {
            inputParams = prepareInputParameters(pass, notesToSilp, docNr, unitId);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        MLasNotes silpService = new MLasNotes();
        // Blocking network call, run on the IntentService worker thread. The address and port
        // here, and the login in prepareInputParameters, come from AppProperties.
        Odpowiedz result = silpService.saveNotes(AppProperties.getInstance().getSilpAddress(), AppProperties.getInstance().getSilpPort(), inputParams );
        return result;
    }

    private InputParameters prepareInputParameters(String pass, List<NoteItemToSilp> notesToSilp, String docNr, String unitId) throws ParseException {
        DokumentKontroliPlanu doc = preparePlanControlDoc(notesToSilp, docNr);
        return new InputParameters(doc, pass, AppProperties.getInstance().getSilpLogin(), unitId);
    }

    private DokumentKontroliPlanu preparePlanControlDoc(List<NoteItemToSilp> notesToSilp, String docNr) throws ParseException {
        KontrolePozycjiPlanu controllsOfNotesInPlan = new KontrolePozycjiPlanu();
        // One control entry per note, in list order, built from its control date, plan position
        // and SILP content.
        for(NoteItemToSilp planNote : notesToSilp) {
            controllsOfNotesInPlan.add(
                    new KontrolaPozycjiPlanu(planNote.controlDate, planNote.planPoz, planNote.silpContent));
        }
        return new DokumentKontroliPlanu(controllsOfNotesInPlan, docNr);
    }

    private List<NoteItemToSilp> prepareNotesToSend(String docNr, NotesFilter filter) {
        NotesDatabase notesDatabase = new NotesDatabase(getApplicationContext());
        notesDatabase.open();
        ArrayList<NoteItem> notesList;
        notesList = notesDatabase.getFilteredNotes(
                filter.dateFrom, filter.dateTo, filter.department, filter.section, filter.wydzielenia,
                filter.noteType, filter.status, filter.noteRecommendation, filter.planYear, filter.planType,
                filter.planPoz, filter.planSendToSilp, filter.rod, filter.wod, filter.diameter,
                filter.number, filter.recommendationDate, filter.realizationDate,
                filter.realizationStatus, filter.realizationOwner, filter.realizationResponder,
                filter.odrerBy, filter.withRecommendationsOnly,
                NoteSettingsPersister.getNotesOwnerID(this));
        // The early return closes the database before leaving, as the normal path does below.
        if(notesList.isEmpty()) {
            notesDatabase.close();
            return new ArrayList<>();
        }

        List<Integer> ids = new ArrayList<>();
        // Of the filtered notes, only those with SILP status TO_SEND are sent. Notes with any
        // other status are dropped even when the filter matched them.
        for(NoteItem note : notesList) {
            if(NoteModel.SilpSendStatus.TO_SEND.equals(note.getSilpStatus()))
                ids.add(note.getNoteID());
        }
        // Turns the chosen note ids into their send form for this document number.
        List<NoteItemToSilp> list = notesDatabase.getNoteItemsToSilp(ids, docNr);
        notesDatabase.close();
        return list;
    }

    /**
     * Progress and result use the same action and category that the activity's filter registers,
     * and differ only by their extra keys.
     */
    private void publishProgress(String progressMsg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(SendToSilpActivity.SendServiceReceiver.PROCESS_RESPONSE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(SendToSilpActivity.SendServiceReceiver.PROGRESS, progressMsg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void publishResult(Odpowiedz result) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(SendToSilpActivity.SendServiceReceiver.PROCESS_RESPONSE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(result == null) {
            broadcastIntent.putExtra(SendToSilpActivity.SendServiceReceiver.RESULT, false);
            broadcastIntent.putExtra(SendToSilpActivity.SendServiceReceiver.RESULT_MSG,
                    getString(R.string.notes_to_silp_service_sending_notes_unknown_error));
        } else {
            // Success is reported only when the status equals "OK", ignoring case. The info text
            // is sent back as the message either way.
            broadcastIntent.putExtra(SendToSilpActivity.SendServiceReceiver.RESULT, "OK".equalsIgnoreCase(result.getStatus()));
            broadcastIntent.putExtra(SendToSilpActivity.SendServiceReceiver.RESULT_MSG, result.getInfo());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
