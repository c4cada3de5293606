package pl.com.jalrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.next;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.nextService;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.shownTexts;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.startMainScreen;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.toolbarItem;
import static pl.com.norveno.android.apps.mlaslite8.MainScreenSteps.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import pl.com.jalrovia.activities.PlanPosNoteActivity;
import pl.com.jalrovia.notetypes.NoteType;
import pl.com.jalrovia.silp.SendToSilpActivity;
import pl.com.jalrovia.silp.SendToSilpService;
import pl.com.jalrovia.sync.NotesMismatchDialog;
import pl.com.jalrovia.sync.NotesSyncActivity;
import pl.com.jalrovia.sync.RecommendationsSyncActivity;
import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.encryption.NotesEncryptor;
import pl.com.jalrovia.sync.encryption.RecommendationEncryptor;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.RecommendationKey;
import pl.com.jalrovia.sync.models.RecommendationModel;
import pl.com.jalrovia.sync.models.UserModel;
import pl.com.jalrovia.sync.services.FcmTokenRegistrationService;
import pl.com.jalrovia.sync.services.NotesSynchronizationService;
import pl.com.jalrovia.sync.services.RecommendationSynchronizationService;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaslite8.fcm.MlasLiteFirebaseMessagingService;
import pl.com.norveno.android.apps.mlaslite8.HostStartedApplication;
import pl.com.norveno.android.apps.mlaslite8.MountedExternalStorage;
import pl.com.norveno.android.apps.mlaslite8.activities.MLasLiteMainActivity;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasProNotesListToolbarItem;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasProRecommendationListToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;
import stubs.servers.NotesSyncServerStandIn;
import stubs.servers.SilpNotesSoapServer;

/**
 * Notes from the main screen: a plan position's note is saved in its editor, marked for the forest-management system;
 * the forest toolbar's notes item opens the notes list, its export item the export screen, which writes the listed
 * notes to an .xls file and offers it for sharing (the file is read back); its order item sorts the list by each
 * option; its send item sends the marked plan note to the forest-management system (SOAP stand-in), which numbers it
 * under the given document, and the list shows it sent. The list opens the templates and statuses, and syncs the notes
 * encrypted with the notes server stand-in; the map screen's storage list event opens the wood storage list; the
 * recommendations item opens the recommendations list with the licence request; its sync receives a recommendation
 * of another user, whose realization is recorded from its details screen and, when another recipient realised it
 * first, the sync asks in its conflict dialog and takes the server's copy; a new push token is registered with the
 * notes server.
 */
@RunWith(RobolectricTestRunner.class)
// own sandbox (fresh statics) for the app's start, as in MainScreenMapToolsTest
@Config(shadows = MountedExternalStorage.class, application = HostStartedApplication.class,
        instrumentedPackages = "pl.com.jalrovia.fcm")
public class MainScreenNotesTest {

    @Test
    public void notesListExportsTheListedNotesToXls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MLasLiteMainActivity activity = startMainScreen();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String lastWeek = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 7 * 24 * 3600 * 1000L));
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        db.addNoteToOpisTaksacyjny("01-01-1-01-1-a-00", "dead wood on the path", today, "user", true, null);
        db.addNoteToOpisTaksacyjny("01-01-1-01-2-b-00", "fence broken", lastWeek, "user", true, null);
        db.addNoteToPlan("01-02-1-01-2-b-00", "not for the system", today, "user", "124", "P", "CP", true, null, false, null);
        db.close();

        // a plan position's note, marked for the forest-management system with its own text (no screen of this edition
        // opens the editor: it starts by its intent, with the stand, the plan position and the forest database it reads
        // the position's plan type and measure from)
        android.database.sqlite.SQLiteDatabase forest = android.database.sqlite.SQLiteDatabase.openDatabase(
                AMLDatabase.getDbPathDefault(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        forest.execSQL("INSERT INTO f_arodes (arodes_int_num, adress_forest, arodes_typ_cd) VALUES (1, '01-02-1-01-1-a-00', 'WYDZIEL')");
        forest.execSQL("INSERT INTO f_object_measures (plan_pos, plan_type_cd, measure_cd, object_ref) VALUES (1202412345, 'P', 'CP', 1)");
        forest.close();
        PlanPosNoteActivity editor = Robolectric.buildActivity(PlanPosNoteActivity.class, new Intent(activity, PlanPosNoteActivity.class)
                .putExtra("addressForest", "01-02-1-01-1-a-00").putExtra("planPos", 1202412345L)
                .putExtra("dbPath", AMLDatabase.getDbPathDefault()).putExtra("key_app_type", "LITE")).setup().get();
        ((EditText) editor.findViewById(R.id.etNoteContent)).setText("thinning done");
        editor.findViewById(R.id.tvNoteSendToSilp).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((EditText) editor.findViewById(R.id.etNoteSilpContent)).setText("thinning done as planned");
        editor.findViewById(R.id.bNoteSave).performClick();
        waitFor(() -> editor.isFinishing());
        assertTrue(editor.isFinishing());

        toolbarItem(activity, R.id.toolbar_open_close_forest_tools, MLasProNotesListToolbarItem.class);
        AllNotes notes = Robolectric.buildActivity(AllNotes.class, next(activity, AllNotes.class)).setup().get();
        android.widget.ListView list = (android.widget.ListView) ((android.view.ViewGroup) notes.findViewById(android.R.id.content)).getChildAt(0);
        NoteItem planNote = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            NoteItem note = (NoteItem) list.getAdapter().getItem(i);
            planNote = "thinning done".equals(note.getNoteText()) ? note : planNote;
        }
        assertEquals("01-02-1-01-1-a-00", planNote.getNoteAddress());
        assertEquals(NoteModel.SilpSendStatus.TO_SEND, planNote.getSilpStatus());

        Shadows.shadowOf(notes).clickMenuItem(R.id.notes_menu_export);
        Export export = Robolectric.buildActivity(Export.class, next(notes, Export.class)).setup().get();
        assertEquals("Export notes", export.getTitle().toString());
        // its choices under their headings, the file name field hinted, and its Save and Cancel buttons read in words
        assertTrue(shownTexts(export.getWindow().getDecorView()).containsAll(
                Arrays.asList("Type", "Columns", "Title block", "Save", "Cancel")));
        assertEquals("File name", ((EditText) export.findViewById(R.id.etExportFileName)).getHint().toString());
        ((EditText) export.findViewById(R.id.etExportFileName)).setText("field notes");
        export.findViewById(R.id.bSaveExport).performClick();
        Fragment picker = null;
        for (int i = 0; i < 200 && picker == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            picker = export.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment");
        }
        assertTrue(picker instanceof ShareIntentPicker);
        File xls = new File(picker.getArguments().getString("fileUriKey"));
        assertEquals("field notes.xls", xls.getName());

        Workbook workbook = Workbook.getWorkbook(xls);
        Sheet sheet = workbook.getSheet(0);
        assertEquals("Note list", sheet.getName());
        List<String> cells = new ArrayList<>();
        for (int r = 0; r < sheet.getRows(); r++) {
            for (int c = 0; c < sheet.getColumns(); c++) {
                cells.add(sheet.getCell(c, r).getContents());
            }
        }
        workbook.close();
        assertTrue(cells.toString(), cells.contains("dead wood on the path"));
        assertTrue(cells.toString(), cells.contains("fence broken"));
        assertTrue(cells.toString(), cells.contains("01-01-1-01-2-b-00"));
        assertTrue(cells.toString(), cells.contains("Forest address"));

        // the list's sort: each option picked on the order screen (it opens on the list's current one) orders the list
        // by check date or by address, up or down
        List<java.util.Comparator<NoteItem>> orders = Arrays.asList(java.util.Comparator.comparing(NoteItem::getControlDate),
                java.util.Comparator.comparing(NoteItem::getControlDate).reversed(), java.util.Comparator.comparing(NoteItem::getNoteAddress),
                java.util.Comparator.comparing(NoteItem::getNoteAddress).reversed());
        for (int option = 0; option < orders.size(); option++) {
            Shadows.shadowOf(notes).clickMenuItem(R.id.notes_menu_order);
            Intent orderIntent = next(notes, OrderBy.class);
            OrderBy order = Robolectric.buildActivity(OrderBy.class, orderIntent).setup().get();
            assertEquals(order.orderbyOptions.get(Math.max(0, option - 1)), ((android.widget.TextView) order.findViewById(R.id.tvOrderBy)).getText().toString());
            order.findViewById(R.id.tvOrderBy).performClick();
            AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
            options.getListView().performItemClick(options.getListView().getAdapter().getView(option, null, options.getListView()), option, option);
            order.findViewById(R.id.bSaveOrder).performClick();
            Shadows.shadowOf(notes).receiveResult(orderIntent, Shadows.shadowOf(order).getResultCode(), Shadows.shadowOf(order).getResultIntent());
            List<NoteItem> listed = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                listed.add((NoteItem) list.getAdapter().getItem(i));
            }
            List<NoteItem> sorted = new ArrayList<>(listed);
            sorted.sort(orders.get(option));
            assertEquals("option " + option, 4, listed.size());
            for (int i = 0; i < listed.size(); i++) {
                assertEquals("option " + option, 0, orders.get(option).compare(listed.get(i), sorted.get(i)));
            }
        }

        // the list's plan notes marked for the forest-management system go there (not the other plan note), numbered
        // under the given document and the unit of their addresses; the list shows them sent
        db.open();
        db.addNoteToPlan("01-02-1-01-2-b-00", "fence mended", today, "user", "125", "P", "CP", true, null, true, "fence mended as planned");
        db.close();
        SilpNotesSoapServer silp = new SilpNotesSoapServer(0, Collections.singletonMap("forester", "secret")).start();
        try {
            Shadows.shadowOf(notes).clickMenuItem(R.id.notes_menu_silp);
            ShadowLooper.idleMainLooper();
            android.app.Dialog form = ShadowDialog.getLatestDialog();
            ((EditText) form.findViewById(R.id.silp_config_address)).setText("127.0.0.1");
            ((EditText) form.findViewById(R.id.silp_config_port)).setText(String.valueOf(silp.getPort()));
            ((EditText) form.findViewById(R.id.silp_config_login)).setText("forester");
            ((EditText) form.findViewById(R.id.silp_config_pass)).setText("secret");
            ((EditText) form.findViewById(R.id.silp_config_silp_nr)).setText("DK/7/2024");
            ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent send = next(notes, SendToSilpActivity.class);
            SendToSilpActivity sending = Robolectric.buildActivity(SendToSilpActivity.class, send).setup().get();
            Robolectric.buildService(SendToSilpService.class, nextService(SendToSilpService.class)).create().startCommand(0, 1);
            waitFor(() -> sending.isFinishing());
            assertTrue(sending.isFinishing());
            assertNull(Shadows.shadowOf(sending).getResultIntent());
            assertEquals(1, silp.documents.size());
            SilpNotesSoapServer.ControlDocument doc = silp.documents.get(0);
            assertEquals("DK/7/2024", doc.number);
            assertEquals("n0102prod", doc.unit);
            assertEquals(2, doc.controls.size());
            assertEquals("202412345", doc.controls.get(0)[0]);
            assertEquals("thinning done as planned", doc.controls.get(0)[2]);
            assertEquals("125", doc.controls.get(1)[0]);
            assertEquals("fence mended as planned", doc.controls.get(1)[2]);
            Shadows.shadowOf(notes).receiveResult(send, Activity.RESULT_OK, null);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                NoteItem note = (NoteItem) list.getAdapter().getItem(i);
                assertEquals(note.getNoteText(), Arrays.asList("thinning done", "fence mended").contains(note.getNoteText())
                                ? NoteModel.SilpSendStatus.SENT : NoteModel.SilpSendStatus.NOT_TO_SEND,
                        note.getSilpStatus());
            }
        } finally {
            silp.stop();
        }

        // the settings item's templates and statuses screens list the notes database's templates and statuses
        Shadows.shadowOf(notes).clickMenuItem(R.id.notes_menu_settings);
        Settings settings = Robolectric.buildActivity(Settings.class, next(notes, Settings.class)).setup().get();
        settings.findViewById(R.id.bTemplatesDictionaryManagment).performClick();
        Templates templates = Robolectric.buildActivity(Templates.class, next(settings, Templates.class)).setup().get();
        settings.findViewById(R.id.bStatusesManagement).performClick();
        Status statuses = Robolectric.buildActivity(Status.class, next(settings, Status.class)).setup().get();
        db.open();
        assertEquals(db.getTemplates().size(), ((android.widget.ListView) templates.findViewById(R.id.templates_list)).getAdapter().getCount());
        assertEquals(db.getStatus().size(), statuses.getListAdapter().getCount());
        db.close();
        assertTrue(statuses.getListAdapter().getCount() > 0);
        // a new notes database holds its default statuses in words
        assertEquals("Positive", ((StatusItem) statuses.getListAdapter().getItem(0)).getStatusText());

        // the map screen's forest events open the wood storage list on the forest database (no item of this edition
        // sends this event)
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("forrest:storageList"));
        ShadowLooper.idleMainLooper();
        assertEquals(pl.com.norveno.android.libs.properties.AppProperties.getInstance().getVectorDbPath(),
                next(activity, pl.com.zalneren.StorageList.class).getStringExtra("dbPath"));

        NotesSyncServerStandIn server = new NotesSyncServerStandIn(18140).start();
        try {
            syncNotesAndRecommendations(activity, notes, server, today);
        } finally {
            server.stop();
        }
    }

    private void syncNotesAndRecommendations(MLasLiteMainActivity activity, AllNotes notes, NotesSyncServerStandIn server,
                                             String today) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the notes list's sync, confirmed, uploads this user's recommendation encrypted for its new key
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        db.addNoteToOpisTaksacyjny("01-01-1-01-3-c-00", "mark the oaks", today, "user", false, today);
        db.close();
        Shadows.shadowOf(notes).clickMenuItem(R.id.notes_menu_sync);
        confirm(notes, DispatchConfirmationDialog.TAG);
        Activity sync = runSync(notes, NotesSyncActivity.class, NotesSynchronizationService.class);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(sync).getResultCode());
        assertEquals("Notes synchronization", sync.getTitle().toString());
        assertEquals("Synchronization finished.", ShadowToast.getTextOfLatestToast());
        long me = NoteSettingsPersister.getNotesOwnerID(app);
        List<ObjectNode> kept = server.getKeptNotes();
        assertEquals(1, kept.size());
        assertEquals(me, kept.get(0).get("recipient").asLong());
        String sent = kept.get(0).get("note").get("noteText").asText();
        assertTrue(sent, !sent.isEmpty() && !sent.contains("oaks"));

        // the recommendations item opens the recommendations list with the licence request the notes server logs in with
        toolbarItem(activity, R.id.toolbar_open_close_forest_tools, MLasProRecommendationListToolbarItem.class);
        Intent recommendations = next(activity, RecommendationsActivity.class);
        JSONObject licence = new JSONObject(recommendations.getStringExtra("licence"));
        assertTrue(licence.toString(), licence.has("appCode") && licence.has("machineKey"));

        // another user sends a recommendation to this user and to a third one (their apps: plain requests)
        KeyPair ownerKeys = NoteEncryptionHelper.generateRsaKeyPair();
        KeyPair otherKeys = NoteEncryptionHelper.generateRsaKeyPair();
        String ownerSession = login("licence-owner", ownerKeys);
        String otherSession = login("licence-other", otherKeys);
        long ownerId = server.getUser("licence-owner").get("userId").asLong();
        long otherId = server.getUser("licence-other").get("userId").asLong();
        Date date = new Date();
        NoteModel recommendation = new NoteModel();
        recommendation.setNoteUuid("rec-1");
        recommendation.setAddressForest("01-01-1-01-7-a-00");
        recommendation.setNoteText("mark the trees to cut");
        recommendation.setNoteUserType("user");
        recommendation.setNoteType(NoteType.OPIS_TAKSACYJNY.recommendationTypeId);
        recommendation.setCheckDate(date);
        recommendation.setRecommendationDate(date);
        recommendation.setNoteAddDate(date);
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode send = mapper.createObjectNode();
        send.set("newNotes", mapper.valueToTree(NotesEncryptor.encrypt(Collections.singletonList(recommendation),
                Arrays.asList(user(me, NoteSettingsPersister.getPublicKey(app)), user(otherId, publicKey(otherKeys))))));
        assertEquals(200, post("/notes/send", ownerSession, mapper.writeValueAsString(send)).getResponseCode());

        // the recommendations list's sync receives it (a second later: the app's sync times go to the second)
        Thread.sleep(1000);
        RecommendationsActivity list = Robolectric.buildActivity(RecommendationsActivity.class, recommendations).setup().get();
        assertEquals("Recommendations", list.getTitle().toString());
        Shadows.shadowOf(list).clickMenuItem(R.id.notes_menu_sync);
        sync = runSync(list, RecommendationsSyncActivity.class, RecommendationSynchronizationService.class);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(sync).getResultCode());
        db.open();
        NoteModel received = db.getNotesForComparison(new String[]{"rec-1"}).get(0);
        db.close();
        assertEquals("mark the trees to cut", received.getNoteText());

        // the third user records its realisation first; this user records its own and syncs: the server keeps the
        // first, the conflict dialog asks, and the server's copy replaces this user's
        String otherNoteKey = null;
        for (ObjectNode k : server.getKeptNotes())
            otherNoteKey = k.get("recipient").asLong() == otherId ? k.get("encryptionKey").asText() : otherNoteKey;
        RecommendationModel done = new RecommendationModel();
        done.setNoteUuid("rec-1");
        done.setNoteOwnerId(ownerId);
        done.setRecommendationDate(date);
        done.setRealizationDate(date);
        done.setRealizationStatus("done");
        done.setRealizationNote("cut by the other forester");
        RecommendationKey key = new RecommendationKey();
        key.setNoteUuid("rec-1");
        key.setOwnerId(ownerId);
        key.setEncryptionKey(otherNoteKey);
        assertEquals(200, post("/recommendations/update", otherSession, mapper.writeValueAsString(RecommendationEncryptor.encrypt(
                Collections.singletonList(done), Collections.singletonList(key),
                Base64.encodeToString(otherKeys.getPrivate().getEncoded(), Base64.NO_WRAP)))).getResponseCode());
        recordRealization(list, "cut by me");
        db.open();
        NoteModel realised = db.getNotesForComparison(new String[]{"rec-1"}).get(0);
        db.close();
        assertEquals("cut by me", realised.getRecommendation());
        assertEquals(today, new SimpleDateFormat("yyyy-MM-dd").format(realised.getRealizationDate()));
        Shadows.shadowOf(list).clickMenuItem(R.id.notes_menu_sync);
        confirm(list, DispatchConfirmationDialog.TAG);
        sync = runSync(list, RecommendationsSyncActivity.class, RecommendationSynchronizationService.class);
        assertTrue(Shadows.shadowOf(sync).getResultCode() + " " + Shadows.shadowOf(sync).getResultIntent().getExtras(), conflictDialogAnswered);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(sync).getResultCode());
        db.open();
        assertEquals("cut by the other forester", db.getNotesForComparison(new String[]{"rec-1"}).get(0).getRecommendation());
        db.close();

        // a new push token from the host's Firebase is registered with the notes server under the app's licence
        Robolectric.buildService(MlasLiteFirebaseMessagingService.class).create().get().onNewToken("token-main");
        Intent registration = nextService(FcmTokenRegistrationService.class);
        Robolectric.buildService(FcmTokenRegistrationService.class, registration).create().get().onStart(registration, 1);
        for (int i = 0; i < 400 && !server.getUser(licence.toString()).path("fcmToken").isTextual(); i++) {
            Thread.sleep(50);
        }
        assertEquals("token-main", server.getUser(licence.toString()).get("fcmToken").asText());
    }

    /**
     * The recommendations list's first recommendation: its details screen's edit item opens the realization screen,
     * where today's date (the date picker), the first realization status (the status list) and the given text are saved.
     */
    private static void recordRealization(RecommendationsActivity list, String text) throws InterruptedException {
        android.widget.ListView rows = (android.widget.ListView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        rows.performItemClick(null, 0, 0);
        RecommendationDetails details = Robolectric.buildActivity(RecommendationDetails.class, next(list, RecommendationDetails.class)).setup().get();
        assertTrue(Shadows.shadowOf(details).clickMenuItem(R.id.action_edit_recommendation));
        AddNoteRecommendation realization = Robolectric.buildActivity(AddNoteRecommendation.class, next(details, AddNoteRecommendation.class)).setup().get();
        realization.findViewById(R.id.tvRealizationDate).performClick();
        ShadowLooper.idleMainLooper();
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        realization.findViewById(R.id.tvRealizationStatus).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((EditText) realization.findViewById(R.id.etRecommendationContent)).setText(text);
        realization.findViewById(R.id.bNoteSave).performClick();
        waitFor(() -> realization.isFinishing());
        assertTrue(realization.isFinishing());
    }

    private static boolean conflictDialogAnswered;

    /**
     * Runs the sync screen the list started with its service, as the host runs a service that is started and bound
     * (a start reaches the service before the binding's answer); answers the conflict dialog with yes.
     */
    private static <S extends Service> Activity runSync(Activity list, Class<? extends AppCompatActivity> screen,
                                                        Class<S> serviceClass) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<S> service = Robolectric.buildService(serviceClass).create();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), service.get().onBind(null));
        Intent request = next(list, screen);
        ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(screen, request).create().start();
        AppCompatActivity sync = controller.get();
        conflictDialogAnswered = false;
        long end = System.currentTimeMillis() + 120000;
        for (int n = 1; !sync.isFinishing() && System.currentTimeMillis() < end; n++) {
            Intent started;
            while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
                if (started.hasExtra("serviceStartOption")) {
                    service.withIntent(started).startCommand(0, n);
                }
            }
            if (n == 1) {
                controller.postCreate(null).resume().visible();
            }
            Fragment conflict = sync.getSupportFragmentManager().findFragmentByTag(NotesMismatchDialog.TAG);
            if (!conflictDialogAnswered && conflict != null && ((DialogFragment) conflict).getDialog() != null) {
                ((AlertDialog) ((DialogFragment) conflict).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                conflictDialogAnswered = true;
            }
            if (Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // the finished screen goes, and with it its receiver and binding; the list gets its result
        controller.pause().stop().destroy();
        Shadows.shadowOf(list).receiveResult(request, Shadows.shadowOf(sync).getResultCode(), Shadows.shadowOf(sync).getResultIntent());
        return sync;
    }

    private static void confirm(AppCompatActivity on, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) on.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Another user's app logging in to the notes server and registering its public key; its session cookie. */
    private static String login(String licence, KeyPair keys) throws Exception {
        String session = post("/notes/login", null, licence).getHeaderField("Set-Cookie").split(";")[0];
        post("/notes/user", session, "{\"publicKey\":\"" + publicKey(keys) + "\"}");
        return session;
    }

    private static String publicKey(KeyPair keys) {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static UserModel user(long id, String publicKey) {
        UserModel user = new UserModel();
        user.setId(id);
        UserModel.UserDetails details = new UserModel.UserDetails();
        details.setPublicKey(publicKey);
        details.setAddressForest(Collections.singletonList("01-01"));
        user.setUserDetails(details);
        return user;
    }

    private static HttpURLConnection post(String path, String cookie, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18140" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        c.getResponseCode();
        return c;
    }
}
