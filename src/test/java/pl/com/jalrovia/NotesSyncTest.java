/*
 * Runs the notes and recommendations sync services against a local HTTP server on port 18140 and
 * checks what the server holds and what reaches the notes database. A fresh server is started
 * before each test and stopped after it, and the notes database is deleted. Services are started
 * by hand with a licence and a start option. The test then idles the main looper and polls the
 * service's last state until it is FINISHED, or no longer IN_PROGRESS. post() sends raw JSON to
 * the same server to act as other users' apps. realizeAfterAnotherUser() builds the case, shared
 * by two tests, where another user records a realization first; the dialog test drives
 * NotesSyncActivity with broadcasts alone.
 */
package pl.com.jalrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.commons.NoteSynchronizationHelper;
import pl.com.jalrovia.sync.commons.SynchronizationStartParam;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.services.NotesSynchronizationService;
import pl.com.jalrovia.sync.services.RecommendationSynchronizationService;
import pl.com.jalrovia.sync.services.SynchronizationServiceState;
import pl.com.norveno.android.libs.properties.AppProperties;
import stubs.servers.NotesSyncServerStandIn;

/**
 * Notes and recommendations sync as the sync screens start them (NotesSynchronizationService,
 * RecommendationSynchronizationService, with the licence), against the sync server stand-in that
 * note_sync_server_address points at.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesSyncTest {

    private Application app;
    private NotesSyncServerStandIn server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (AppProperties.getInstance() == null) {
            AppProperties.initInstance(app, "mLas-android");
        }
        // a project is open, as the map screen has it; the notes database lies beside its meta database
        AppProperties.getInstance().changeProject(app, "notes", 2180);
        File projectDir = new File(AppProperties.getInstance().getMetaDbPath()).getParentFile();
        projectDir.mkdirs();
        new File(projectDir, "notatki.sqlite").delete();
        // The port must match the URL in post(). tearDown stops the server so the next test can
        // bind the port again.
        server = new NotesSyncServerStandIn(18140).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newUserRegistersItsKeyAndUploadsEncryptedNotes() throws Exception {
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        // recommendations are what the notes sync sends
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // false with a recommendation date makes this a recommendation, the only kind
        // hasNotesToSync counts here.
        db.addNoteToOpisTaksacyjny("01-01-1-01-1-a-00", "note to sync", today, "user", false, today);
        // with the user's own realization of it
        db.addRecommendation(db.getAllNotes(0).get(0).getNoteID(), today, "done", "marked");
        assertTrue(db.hasNotesToSync());
        db.close();

        Intent intent = new Intent(app, NotesSynchronizationService.class);
        intent.putExtra("notesLicenceLogin", "licence-1");
        intent.putExtra("serviceStartOption", SynchronizationStartParam.SYNCHRONIZE);
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
        NotesSynchronizationService service = Robolectric.buildService(NotesSynchronizationService.class, intent)
                .create().startCommand(0, 1).get();

        // Polls for up to 60 s. Each pass runs main-thread callbacks, then sleeps 20 ms so the
        // sync work can advance.
        long end = System.currentTimeMillis() + 60000;
        while (service.getLastState().status != SynchronizationServiceState.Status.FINISHED
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        SynchronizationServiceState state = service.getLastState();
        assertEquals(SynchronizationServiceState.Status.FINISHED, state.status);
        assertTrue(state.toString(), state.success);

        // the key pair made for the user is the one the server registered
        ObjectNode user = server.getUser("licence-1");
        // The service made a key pair and stored it with NoteSettingsPersister. The public key the
        // server registered must equal the stored one, and the owner id must equal the server's
        // user id.
        assertEquals(NoteSettingsPersister.getPublicKey(app), user.get("key").asText());
        assertEquals(user.get("userId").asLong(), NoteSettingsPersister.getNotesOwnerID(app));

        // the server holds the note encrypted, for the user's own key
        List<ObjectNode> kept = server.getKeptNotes();
        assertEquals(1, kept.size());
        String encryptedText = kept.get(0).get("note").get("noteText").asText();
        assertNotEquals("note to sync", encryptedText);
        // The note key was RSA-encrypted with this user's public key. The stored private key opens
        // it, and that key then decrypts each encrypted field.
        Cipher rsa = Cipher.getInstance(NoteEncryptionHelper.RSA_TRANSFORMATION_DEF);
        rsa.init(Cipher.DECRYPT_MODE, NoteEncryptionHelper.preparePrivateKey(NoteSettingsPersister.getPrivateKey(app)));
        byte[] noteKey = rsa.doFinal(Base64.decode(kept.get(0).get("encryptionKey").asText(), Base64.NO_WRAP));
        assertEquals("note to sync", NoteEncryptionHelper.decryptValue(encryptedText, NoteEncryptionHelper.prepareSecretKey(noteKey)));
        assertEquals("done", NoteEncryptionHelper.decryptValue(kept.get(0).get("note").path("realizationStatus").textValue(),
                NoteEncryptionHelper.prepareSecretKey(noteKey)));

        db = new NotesDatabase(app);
        db.open();
        // A successful sync leaves nothing to send.
        assertFalse(db.hasNotesToSync());
        db.close();
    }

    @Test
    public void recommendationOfAnotherUserIsReceivedDecrypted() throws Exception {
        // this app's user registers its key at its first recommendations sync
        runRecommendationsSync("licence-2");
        ObjectNode me = server.getUser("licence-2");
        assertEquals(NoteSettingsPersister.getPublicKey(app), me.get("key").asText());

        // another user (its own app, here plain requests) sends a recommendation for this user, encrypted for its key
        sendRecommendation(null, me);

        runRecommendationsSync("licence-2");
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        // Recommendations are read by the owner id this app got when it registered.
        java.util.ArrayList<NoteItem> received = db.getRecommendationNotes(NoteSettingsPersister.getNotesOwnerID(app));
        db.close();
        assertEquals(1, received.size());
        assertEquals("mark the trees to cut", received.get(0).getNoteText());
        assertEquals("01-01-1-01-7-a-00", received.get(0).getNoteAddress());
        // it is not one of this user's own waiting recommendations, which the notes sync sends
        assertFalse(NoteSynchronizationHelper.getMyWaitingRecommendationsUUIDS(app).contains("rec-1"));
    }

    @Test
    public void backOnASyncQuestionAnswersCancelOnceAndClosesIt() {
        // the screen's binding to its service is not answered, so it shows only what the broadcasts ask
        org.robolectric.Shadows.shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(app, NotesSynchronizationService.class));
        // Each row holds the boolean extra to send with "actionFinished" and the tag of the dialog
        // fragment it should bring up.
        String[][] questions = {{"keyDisabledNotes", pl.com.jalrovia.sync.DisabledNotesDialog.TAG},
                {"actionNotesMismatch", pl.com.jalrovia.sync.NotesMismatchDialog.TAG},
                {"actionPublicKeyMismatch", pl.com.jalrovia.sync.PublicKeyMismatchDialog.TAG}};
        for (String[] question : questions) {
            org.robolectric.android.controller.ActivityController<pl.com.jalrovia.sync.NotesSyncActivity> screen = Robolectric.buildActivity(
                    pl.com.jalrovia.sync.NotesSyncActivity.class, new Intent(app, pl.com.jalrovia.sync.NotesSyncActivity.class).putExtra("licence", "licence-1")).setup();
            app.sendBroadcast(new Intent("actionFinished").putExtra(question[0], true));
            ShadowLooper.idleMainLooper();
            android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag(question[1])).getDialog();
            assertTrue(question[0], dialog.isShowing());
            int before = cancels();
            // A back key down and up cancels the dialog. Exactly one ACTION_REQUEST_CANCELED
            // broadcast must follow, and the screen must finish.
            dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            assertEquals(question[0], before + 1, cancels());
            assertFalse(question[0], dialog.isShowing());
            ShadowLooper.idleMainLooper();
            assertTrue(question[0], screen.get().isFinishing());
            // Destroying each screen before the next pass lets only the new screen receive the
            // next broadcast.
            screen.pause().stop().destroy();
        }
    }

    /**
     * The shadow keeps every broadcast sent so far, so callers compare the count before and after
     * an action.
     */
    private int cancels() {
        int n = 0;
        for (Intent sent : org.robolectric.Shadows.shadowOf(app).getBroadcastIntents()) {
            n += pl.com.jalrovia.sync.NotesSyncActivity.ACTION_REQUEST_CANCELED.equals(sent.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void realizationAnotherUserRecordedFirstIsKeptInTheAppAndReplacesTheOwnOne() throws Exception {
        // a device whose shared storage other apps can read
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RecommendationSynchronizationService service = realizeAfterAnotherUser("user");
        assertEquals(SynchronizationServiceState.Status.NOTES_MISMATCH, service.getLastState().status);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "rejectedNotes.json").exists());

        // the user takes the other realization (the sync screen starts the service it keeps bound)
        SynchronizationServiceState state = runRecommendationsSync(service, "licence-2", SynchronizationStartParam.REPLACE_INCONSISTENT);
        assertTrue(state.toString(), state.success);
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        NoteModel note = db.getNoteDetails(db.getRecommendationNotes(NoteSettingsPersister.getNotesOwnerID(app)).get(0).getNoteID());
        db.close();
        assertEquals("cut by the other crew", note.getRecommendation());
    }

    @Test
    public void rejectedRecommendationSentWithoutUserTypeIsComparedWithTheLocalOne() throws Exception {
        // The same conflict, with the recommendation sent with a null user type; it must still be
        // found as a mismatch.
        assertEquals(SynchronizationServiceState.Status.NOTES_MISMATCH, realizeAfterAnotherUser(null).getLastState().status);
    }

    /**
     * This user and another one receive a recommendation; the other one records its realization first, then this
     * user records its own and syncs: the server rejects it. Gives the service that ran that sync.
     */
    private RecommendationSynchronizationService realizeAfterAnotherUser(String userType) throws Exception {
        // The first sync registers licence-2's key, so the recommendation can be encrypted for it.
        runRecommendationsSync("licence-2");
        ObjectNode me = server.getUser("licence-2");
        // The login body is the licence itself; the session cookie is the Set-Cookie value up to
        // its first ";".
        String otherSession = post("/notes/login", null, "licence-3").getHeaderField("Set-Cookie").split(";")[0];
        java.security.KeyPair otherKeys = NoteEncryptionHelper.generateRsaKeyPair();
        post("/notes/user", otherSession, "{\"publicKey\":\"" + Base64.encodeToString(otherKeys.getPublic().getEncoded(), Base64.NO_WRAP) + "\"}");
        ObjectNode other = server.getUser("licence-3");
        // The recommendation goes to both users, each with a copy of the note key encrypted for
        // them.
        long ownerId = sendRecommendation(userType, me, other);
        // the server counts the note as sent at the next whole second; received after it, it is not sent again
        Thread.sleep(1000);
        runRecommendationsSync("licence-2");

        ObjectNode kept = null;
        // Keeps the last server note addressed to the other user; that copy's key opens with the
        // other user's private key.
        for (ObjectNode k : server.getKeptNotes()) {
            kept = k.get("recipient").asLong() == other.get("userId").asLong() ? k : kept;
        }
        Cipher rsa = Cipher.getInstance(NoteEncryptionHelper.RSA_TRANSFORMATION_DEF);
        rsa.init(Cipher.DECRYPT_MODE, otherKeys.getPrivate());
        SecretKey noteKey = NoteEncryptionHelper.prepareSecretKey(rsa.doFinal(Base64.decode(kept.get("encryptionKey").asText(), Base64.NO_WRAP)));
        // Fields are encrypted with the note key, as the other user's app would send them.
        ObjectNode realization = new com.fasterxml.jackson.databind.ObjectMapper().createObjectNode()
                .put("noteUuid", "rec-1").put("noteOwnerId", ownerId)
                .put("realizationDate", NoteEncryptionHelper.encryptDateValue(new Date(), noteKey))
                .put("realizationStatus", NoteEncryptionHelper.encryptValue("done", noteKey))
                .put("realizationNote", NoteEncryptionHelper.encryptValue("cut by the other crew", noteKey));
        assertEquals(200, post("/recommendations/update", otherSession, "[" + realization + "]").getResponseCode());

        NotesDatabase db = new NotesDatabase(app);
        db.open();
        // The local realization differs from the other user's, so the next sync is rejected and
        // ends in NOTES_MISMATCH.
        db.addRecommendation(db.getRecommendationNotes(NoteSettingsPersister.getNotesOwnerID(app)).get(0).getNoteID(),
                new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "done", "cut by my crew");
        db.close();
        RecommendationSynchronizationService service = Robolectric.buildService(RecommendationSynchronizationService.class).create().get();
        runRecommendationsSync(service, "licence-2", SynchronizationStartParam.SYNCHRONIZE);
        return service;
    }

    /** The user of licence-1 sends recommendation rec-1 to the given users; gives its user id. */
    private long sendRecommendation(String userType, ObjectNode... users) throws Exception {
        // Logs in as licence-1 and registers a fresh public key; the private key is not used
        // further. It then builds rec-1 dated now, encrypts it for each given user and posts it
        // under newNotes.
        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        String session = post("/notes/login", null, "licence-1").getHeaderField("Set-Cookie").split(";")[0];
        java.security.KeyPair owner = NoteEncryptionHelper.generateRsaKeyPair();
        post("/notes/user", session, "{\"publicKey\":\"" + Base64.encodeToString(owner.getPublic().getEncoded(), Base64.NO_WRAP) + "\"}");
        NoteModel recommendation = new NoteModel();
        recommendation.setNoteUuid("rec-1");
        recommendation.setAddressForest("01-01-1-01-7-a-00");
        recommendation.setNoteText("mark the trees to cut");
        // May be null, which is the case the null-user-type test sends.
        recommendation.setNoteUserType(userType);
        recommendation.setNoteType(pl.com.jalrovia.notetypes.NoteType.OPIS_TAKSACYJNY.recommendationTypeId);
        Date date = new Date();
        recommendation.setCheckDate(date);
        recommendation.setRecommendationDate(date);
        recommendation.setNoteAddDate(date);
        List<pl.com.jalrovia.sync.models.UserModel> recipients = new java.util.ArrayList<>();
        for (ObjectNode user : users) {
            pl.com.jalrovia.sync.models.UserModel recipient = new pl.com.jalrovia.sync.models.UserModel();
            recipient.setId(user.get("userId").asLong());
            pl.com.jalrovia.sync.models.UserModel.UserDetails details = new pl.com.jalrovia.sync.models.UserModel.UserDetails();
            details.setPublicKey(user.get("key").asText());
            details.setAddressForest(java.util.Collections.singletonList("01-01"));
            recipient.setUserDetails(details);
            recipients.add(recipient);
        }
        ObjectNode send = mapper.createObjectNode();
        send.set("newNotes", mapper.valueToTree(pl.com.jalrovia.sync.encryption.NotesEncryptor.encrypt(
                java.util.Collections.singletonList(recommendation), recipients)));
        assertEquals(200, post("/notes/send", session, mapper.writeValueAsString(send)).getResponseCode());
        // licence-1's user id, which the caller uses as noteOwnerId of the realization.
        return server.getUser("licence-1").get("userId").asLong();
    }

    /**
     * Same as the three-argument form, but on a new service with SYNCHRONIZE, and it fails the
     * test unless the sync succeeds.
     */
    private void runRecommendationsSync(String licence) throws InterruptedException {
        RecommendationSynchronizationService service = Robolectric.buildService(RecommendationSynchronizationService.class).create().get();
        SynchronizationServiceState state = runRecommendationsSync(service, licence, SynchronizationStartParam.SYNCHRONIZE);
        assertTrue(state.toString(), state.success);
    }

    private SynchronizationServiceState runRecommendationsSync(RecommendationSynchronizationService service, String licence,
                                                               SynchronizationStartParam option) throws InterruptedException {
        Intent intent = new Intent(app, RecommendationSynchronizationService.class);
        intent.putExtra("notesLicenceLogin", licence);
        intent.putExtra("serviceStartOption", option);
        service.onStartCommand(intent, 0, 1);
        long end = System.currentTimeMillis() + 60000;
        // Waits only while IN_PROGRESS, so an end state such as NOTES_MISMATCH also stops the wait
        // and is returned.
        while (service.getLastState().status == SynchronizationServiceState.Status.IN_PROGRESS
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return service.getLastState();
    }

    /**
     * getResponseCode() sends the request and reads the response before returning, so callers can
     * read the code and headers. body must not be null.
     */
    private static java.net.HttpURLConnection post(String path, String cookie, String body) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:18140" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        c.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        c.getResponseCode();
        return c;
    }
}
