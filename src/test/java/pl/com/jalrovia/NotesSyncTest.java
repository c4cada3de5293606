package pl.com.jalrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.commons.SynchronizationStartParam;
import pl.com.jalrovia.sync.services.NotesSynchronizationService;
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
        db.addNoteToOpisTaksacyjny("01-01-1-01-1-a-00", "note to sync", today, "user", false, today);
        assertTrue(db.hasNotesToSync());
        db.close();

        Intent intent = new Intent(app, NotesSynchronizationService.class);
        intent.putExtra("notesLicenceLogin", "licence-1");
        intent.putExtra("serviceStartOption", SynchronizationStartParam.SYNCHRONIZE);
        NotesSynchronizationService service = Robolectric.buildService(NotesSynchronizationService.class, intent)
                .create().startCommand(0, 1).get();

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
        assertEquals(NoteSettingsPersister.getPublicKey(app), user.get("key").asText());
        assertEquals(user.get("userId").asLong(), NoteSettingsPersister.getNotesOwnerID(app));

        // the server holds the note encrypted, for the user's own key
        List<ObjectNode> kept = server.getKeptNotes();
        assertEquals(1, kept.size());
        String encryptedText = kept.get(0).get("note").get("noteText").asText();
        assertNotEquals("note to sync", encryptedText);
        Cipher rsa = Cipher.getInstance(NoteEncryptionHelper.RSA_TRANSFORMATION_DEF);
        rsa.init(Cipher.DECRYPT_MODE, NoteEncryptionHelper.preparePrivateKey(NoteSettingsPersister.getPrivateKey(app)));
        byte[] noteKey = rsa.doFinal(Base64.decode(kept.get(0).get("encryptionKey").asText(), Base64.NO_WRAP));
        assertEquals("note to sync", NoteEncryptionHelper.decryptValue(encryptedText, NoteEncryptionHelper.prepareSecretKey(noteKey)));

        db = new NotesDatabase(app);
        db.open();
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
        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        String session = post("/notes/login", null, "licence-1").getHeaderField("Set-Cookie").split(";")[0];
        java.security.KeyPair owner = NoteEncryptionHelper.generateRsaKeyPair();
        post("/notes/user", session, "{\"publicKey\":\"" + Base64.encodeToString(owner.getPublic().getEncoded(), Base64.NO_WRAP) + "\"}");
        pl.com.jalrovia.sync.models.NoteModel recommendation = new pl.com.jalrovia.sync.models.NoteModel();
        recommendation.setNoteUuid("rec-1");
        recommendation.setAddressForest("01-01-1-01-7-a-00");
        recommendation.setNoteText("mark the trees to cut");
        recommendation.setNoteType(pl.com.jalrovia.notetypes.NoteType.OPIS_TAKSACYJNY.recommendationTypeId);
        Date date = new Date();
        recommendation.setCheckDate(date);
        recommendation.setRecommendationDate(date);
        recommendation.setNoteAddDate(date);
        pl.com.jalrovia.sync.models.UserModel recipient = new pl.com.jalrovia.sync.models.UserModel();
        recipient.setId(me.get("userId").asLong());
        pl.com.jalrovia.sync.models.UserModel.UserDetails details = new pl.com.jalrovia.sync.models.UserModel.UserDetails();
        details.setPublicKey(me.get("key").asText());
        details.setAddressForest(java.util.Collections.singletonList("01-01"));
        recipient.setUserDetails(details);
        ObjectNode send = mapper.createObjectNode();
        send.set("newNotes", mapper.valueToTree(pl.com.jalrovia.sync.encryption.NotesEncryptor.encrypt(
                java.util.Collections.singletonList(recommendation), java.util.Collections.singletonList(recipient))));
        assertEquals(200, post("/notes/send", session, mapper.writeValueAsString(send)).getResponseCode());

        runRecommendationsSync("licence-2");
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        java.util.ArrayList<NoteItem> received = db.getRecommendationNotes(NoteSettingsPersister.getNotesOwnerID(app));
        db.close();
        assertEquals(1, received.size());
        assertEquals("mark the trees to cut", received.get(0).getNoteText());
        assertEquals("01-01-1-01-7-a-00", received.get(0).getNoteAddress());
    }

    @Test
    public void backOnASyncQuestionAnswersCancelOnceAndClosesIt() {
        // the screen's binding to its service is not answered, so it shows only what the broadcasts ask
        org.robolectric.Shadows.shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(app, NotesSynchronizationService.class));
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
            dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            assertEquals(question[0], before + 1, cancels());
            assertFalse(question[0], dialog.isShowing());
            ShadowLooper.idleMainLooper();
            assertTrue(question[0], screen.get().isFinishing());
            screen.pause().stop().destroy();
        }
    }

    private int cancels() {
        int n = 0;
        for (Intent sent : org.robolectric.Shadows.shadowOf(app).getBroadcastIntents()) {
            n += pl.com.jalrovia.sync.NotesSyncActivity.ACTION_REQUEST_CANCELED.equals(sent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private void runRecommendationsSync(String licence) throws InterruptedException {
        Intent intent = new Intent(app, pl.com.jalrovia.sync.services.RecommendationSynchronizationService.class);
        intent.putExtra("notesLicenceLogin", licence);
        intent.putExtra("serviceStartOption", SynchronizationStartParam.SYNCHRONIZE);
        pl.com.jalrovia.sync.services.RecommendationSynchronizationService service = Robolectric
                .buildService(pl.com.jalrovia.sync.services.RecommendationSynchronizationService.class, intent)
                .create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 60000;
        while (service.getLastState().status != SynchronizationServiceState.Status.FINISHED
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(service.getLastState().toString(), service.getLastState().success);
    }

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
