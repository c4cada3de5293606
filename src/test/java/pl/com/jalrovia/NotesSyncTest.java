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
 * Notes sync as the sync screen starts it (NotesSynchronizationService with the licence), against the
 * sync server stand-in that note_sync_server_address points at.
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
}
