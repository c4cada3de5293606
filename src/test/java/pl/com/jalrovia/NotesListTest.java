/*
 * Exercises the notes screens and the note encryption that sync relies on. Before each test, setUp
 * opens project "notes" and deletes notatki.sqlite, so every test starts with an empty notes
 * database. Tests fill it through NotesDatabase, sometimes rewriting rows with raw SQL, then build
 * activities with Robolectric. Each activity a screen would launch is built by hand from the
 * intent that started() captures, and findList() reads the first content view as the list. The
 * last test takes one NoteModel through NotesEncryptor and NotesDecryptor with a fresh RSA key
 * pair.
 */
package pl.com.jalrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.encryption.NotesDecryptor;
import pl.com.jalrovia.sync.encryption.NotesEncryptor;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.NoteWithKey;
import pl.com.jalrovia.sync.models.NoteWithKeys;
import pl.com.jalrovia.sync.models.UserModel;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The notes list the forest toolbar opens (AllNotes) on a notes database the test fills, and the note
 * encryption the notes sync rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesListTest {

    /**
     * Set anew in setUp before each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        if (AppProperties.getInstance() == null) {
            AppProperties.initInstance(app, "mLas-android");
        }
        // a project is open, as the map screen has it; the notes database lies beside its meta database
        AppProperties.getInstance().changeProject(app, "notes", 2180);
        File projectDir = new File(AppProperties.getInstance().getMetaDbPath()).getParentFile();
        projectDir.mkdirs();
        new File(projectDir, "notatki.sqlite").delete();
    }

    /**
     * Today's date in yyyy-MM-dd, the form the date arguments of addNoteToOpisTaksacyjny take
     * here.
     */
    private String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    public void notesListShowsTheNotesAndDeletesThem() {
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        // true with a null last argument is the form used for plain notes. The recommendation
        // tests pass false and a date instead.
        db.addNoteToOpisTaksacyjny("01-01-1-01-1-a-00", "first note", today(), "user", true, null);
        db.addNoteToOpisTaksacyjny("01-01-1-01-2-b-00", "second note", today(), "user", true, null);
        // Only this note has a date far in the past. All three get the same add date below, so
        // this date is what keeps it out of the two-item list.
        db.addNoteToOpisTaksacyjny("01-01-1-01-3-c-00", "old note", "2001-01-01", "user", true, null);
        db.close();
        // all of them added in the noon hour, stored with the 24-hour clock
        File dbFile = new File(new File(AppProperties.getInstance().getMetaDbPath()).getParentFile(), "notatki.sqlite");
        // Flags 0 is SQLiteDatabase.OPEN_READWRITE, so the file written by NotesDatabase is opened
        // for the update.
        android.database.sqlite.SQLiteDatabase sql = android.database.sqlite.SQLiteDatabase.openDatabase(dbFile.getPath(), null, 0);
        // Every row gets one fixed add time, so the text the details screen shows can be predicted
        // exactly.
        sql.execSQL("UPDATE notesTable SET note_add_date = '2024-05-06 12:30:00'");
        sql.close();

        Intent intent = new Intent(app, AllNotes.class);
        intent.putExtra("key_app_type", "LITE");
        ActivityController<AllNotes> controller = Robolectric.buildActivity(AllNotes.class, intent).setup();
        AllNotes activity = controller.get();
        // findList takes the first child of the content view, so the list must be the root view of
        // the activity.
        ListView list = findList(activity);
        // the list shows the notes of the last 90 days only
        assertEquals(2, list.getAdapter().getCount());
        // The first note added comes first in the adapter.
        assertEquals("01-01-1-01-1-a-00", ((NoteItem) list.getAdapter().getItem(0)).getNoteAddress());

        // The click uses position 0 with a null view. The shadow records the intent for Details
        // instead of launching it.
        list.performItemClick(null, 0, 0);
        Intent details = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Details.class.getName(), details.getComponent().getClassName());
        // -1 is the default when the extra is missing, so this checks that a note id was passed.
        assertNotEquals(-1, details.getIntExtra("noteID", -1));
        // the details screen shows the add date at 12:30, not twelve hours early
        Details shown = Robolectric.buildActivity(Details.class, details).setup().get();
        // Details puts a scrolling container as the root view, with the text as its first child;
        // the casts depend on that layout.
        android.view.ViewGroup scroll = (android.view.ViewGroup) ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        android.widget.TextView text = (android.widget.TextView) scroll.getChildAt(0);
        // Passing the text as the message shows the actual contents if the check fails.
        assertTrue(text.getText().toString(), text.getText().toString().contains("12:30:00"));

        // Delete first asks for confirmation in an AlertDialog. The positive button confirms, and
        // idling lets the deletion and the list refresh run. The same list object is checked, so
        // its adapter must be updated in place.
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.forestinfo_delete_notes_btn);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void recommendationsListShowsOtherOwnersRecommendationsAndStartsTheirSync() {
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        // false with today's date as the last argument stores these as recommendations, not plain
        // notes.
        db.addNoteToOpisTaksacyjny("01-01-1-01-1-a-00", "recommendation of owner 5", today(), "user", false, today());
        db.addNoteToOpisTaksacyjny("01-01-1-01-2-a-00", "my own recommendation", today(), "user", false, today());
        db.close();
        File dbFile = new File(new File(AppProperties.getInstance().getMetaDbPath()).getParentFile(), "notatki.sqlite");
        android.database.sqlite.SQLiteDatabase sql = android.database.sqlite.SQLiteDatabase.openDatabase(dbFile.getPath(), null, 0);
        // Sets owner 3 for the note whose text starts with "my" and owner 5 for the other.
        sql.execSQL("UPDATE notesTable SET note_owner = CASE WHEN note_text LIKE 'my%' THEN 3 ELSE 5 END");
        sql.close();
        // With this user set as owner 3, only owner 5's recommendation should be listed, which is
        // why the count is 1.
        pl.com.jalrovia.sync.commons.NoteSettingsPersister.setNotesOwnerID(app, 3);

        // The licence extra must be passed on unchanged to the sync screen, as checked below.
        RecommendationsActivity activity = Robolectric.buildActivity(RecommendationsActivity.class,
                new Intent(app, RecommendationsActivity.class).putExtra("licence", "licence-1")).setup().get();
        // RecommendationsActivity is passed to findList(AllNotes), so it is an AllNotes subclass.
        ListView list = findList(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("recommendation of owner 5", ((NoteItem) list.getAdapter().getItem(0)).getNoteText());

        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.notes_menu_sync);
        // Idling lets a start posted to the main looper happen before the next started intent is
        // read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent sync = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(pl.com.jalrovia.sync.RecommendationsSyncActivity.class.getName(), sync.getComponent().getClassName());
        assertEquals("licence-1", sync.getStringExtra("licence"));
    }

    @Test
    public void notesSettingsAddTemplatesAndStatuses() {
        AllNotes notes = Robolectric.buildActivity(AllNotes.class,
                new Intent(app, AllNotes.class).putExtra("key_app_type", "LITE")).setup().get();
        org.robolectric.Shadows.shadowOf(notes).clickMenuItem(R.id.notes_menu_settings);
        // Robolectric does not launch started activities, so each next screen is built from the
        // intent that started() captures.
        Settings settings = Robolectric.buildActivity(Settings.class, started(notes)).setup().get();

        // templates: added through AddTemplate, listed on return, kept in the notes database
        settings.findViewById(R.id.bTemplatesDictionaryManagment).performClick();
        Templates templates = Robolectric.buildActivity(Templates.class, started(settings)).setup().get();
        org.robolectric.Shadows.shadowOf(templates).clickMenuItem(R.id.action_add_template);
        Intent add = started(templates);
        AddTemplate addTemplate = Robolectric.buildActivity(AddTemplate.class, add).setup().get();
        ((android.widget.EditText) addTemplate.findViewById(R.id.etTemplateContent)).setText("windthrow to clear");
        addTemplate.findViewById(R.id.bSaveAddTemplate).performClick();
        assertTrue(addTemplate.isFinishing());
        // receiveResult gives Templates the result AddTemplate set, as onActivityResult would, so
        // Templates can reload its list.
        org.robolectric.Shadows.shadowOf(templates).receiveResult(add,
                org.robolectric.Shadows.shadowOf(addTemplate).getResultCode(), org.robolectric.Shadows.shadowOf(addTemplate).getResultIntent());
        ListView templateList = templates.findViewById(R.id.templates_list);
        // The list may hold other templates as well, so the loop checks only that the new text
        // appears somewhere.
        boolean listed = false;
        for (int i = 0; i < templateList.getAdapter().getCount(); i++) {
            listed |= "windthrow to clear".equals(((TemplateItem) templateList.getAdapter().getItem(i)).getTemplateText());
        }
        assertTrue(listed);

        // statuses: added through AddStatus, listed on return, kept in the notes database
        settings.findViewById(R.id.bStatusesManagement).performClick();
        Status status = Robolectric.buildActivity(Status.class, started(settings)).setup().get();
        // The status list may already have entries, so the count is taken first and the new status
        // is expected at index before.
        int before = status.getListAdapter().getCount();
        org.robolectric.Shadows.shadowOf(status).clickMenuItem(R.id.action_add_status);
        Intent addIntent = started(status);
        AddStatus addStatus = Robolectric.buildActivity(AddStatus.class, addIntent).setup().get();
        ((android.widget.EditText) addStatus.findViewById(R.id.etStatusContent)).setText("to be checked");
        addStatus.findViewById(R.id.bSaveAddStatus).performClick();
        org.robolectric.Shadows.shadowOf(status).receiveResult(addIntent,
                org.robolectric.Shadows.shadowOf(addStatus).getResultCode(), org.robolectric.Shadows.shadowOf(addStatus).getResultIntent());
        assertEquals(before + 1, status.getListAdapter().getCount());
        assertEquals("to be checked", ((StatusItem) status.getListAdapter().getItem(before)).getStatusText());
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        List<StatusItem> stored = db.getStatus();
        db.close();
        // The new status is expected as the last row of the stored statuses.
        assertEquals("to be checked", stored.get(stored.size() - 1).getStatusText());
    }

    @Test
    public void notesFilterTabsFollowTheSwipedPage() {
        // Unlike the other AllNotes starts, this intent has no key_app_type.
        AllNotes notes = Robolectric.buildActivity(AllNotes.class, new Intent(app, AllNotes.class)).setup().get();
        org.robolectric.Shadows.shadowOf(notes).clickMenuItem(R.id.notes_menu_filter);
        Filtr filter = Robolectric.buildActivity(Filtr.class, started(notes)).setup().get();
        androidx.viewpager.widget.ViewPager pager = filter.findViewById(R.id.pager);
        List<Integer> shown = new java.util.ArrayList<>();
        // Records every page selection, so a selection fired twice shows up as a repeated entry
        // and fails the singletonList checks.
        pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                shown.add(position);
            }
        });
        // a swipe to the next page: the pager goes there once, and its tab is selected
        pager.setCurrentItem(1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(1), shown);
        // The action bar's selected tab must follow the page the pager moved to.
        assertEquals(1, filter.getSupportActionBar().getSelectedNavigationIndex());
        // a tap on another tab: the pager goes to its page once
        shown.clear();
        // The other direction: selecting tab 3 must move the pager to page 3 with exactly one
        // selection.
        filter.getSupportActionBar().selectTab(filter.getSupportActionBar().getTabAt(3));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(3), shown);
        assertEquals(3, pager.getCurrentItem());
    }

    /**
     * Returns and removes the next intent the activity started, or null if it started none.
     */
    private static Intent started(android.app.Activity from) {
        return org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
    }

    private ListView findList(AllNotes activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (ListView) content.getChildAt(0);
    }

    @Test
    public void encryptedNoteComesBackForItsRecipientOnly() throws Exception {
        // Builds a recipient with id 7 whose public key is the X.509 encoding of a fresh key pair,
        // in Base64 without line breaks.
        KeyPair keys = NoteEncryptionHelper.generateRsaKeyPair();
        UserModel user = new UserModel();
        user.setId(7);
        UserModel.UserDetails details = new UserModel.UserDetails();
        details.setPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        details.setAddressForest(Collections.singletonList("01-01"));
        user.setUserDetails(details);

        NoteModel note = new NoteModel();
        note.setNoteUuid("uuid-1");
        note.setAddressForest("01-01-1-01-1-a-00");
        note.setNoteText("text to hide");
        note.setCheckDate(new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-06"));
        note.setBeginQty(12.5f);
        note.setNrZlc(42L);

        // One NoteWithKeys comes back for the one note. Its recipient entries carry the note key
        // encrypted for each user.
        List<NoteWithKeys> encrypted = NotesEncryptor.encrypt(Collections.singletonList(note), Collections.singletonList(user));
        assertEquals(1, encrypted.size());
        assertNotEquals("text to hide", encrypted.get(0).getNote().getNoteText());
        assertEquals(7, encrypted.get(0).getRecipients().get(0).getLicenceId());

        // Builds what recipient 7 would receive: the encrypted note together with that recipient's
        // copy of the encrypted key.
        NoteWithKey received = new NoteWithKey();
        received.setNote(encrypted.get(0).getNote());
        received.setEncryptionKey(encrypted.get(0).getRecipients().get(0).getEncryptionKey());
        NoteModel decrypted = NotesDecryptor.decrypt(received,
                Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP));
        assertEquals("text to hide", decrypted.getNoteText());
        assertEquals(note.getCheckDate(), decrypted.getCheckDate());
        // A delta of 0 requires the float to come back exactly.
        assertEquals(12.5f, decrypted.getBeginQty(), 0f);
        assertEquals(42L, decrypted.getNrZlc());
        // No recommendation was set on the note, so it must still be null after the round trip.
        assertNull(decrypted.getRecommendation());

        // another user's private key does not open the note key
        KeyPair other = NoteEncryptionHelper.generateRsaKeyPair();
        // Uses the same RSA transformation as the sync code. With a private key from an unrelated
        // pair, doFinal must throw.
        Cipher rsa = Cipher.getInstance(NoteEncryptionHelper.RSA_TRANSFORMATION_DEF);
        rsa.init(Cipher.DECRYPT_MODE, other.getPrivate());
        boolean failed = false;
        try {
            rsa.doFinal(Base64.decode(received.getEncryptionKey(), Base64.NO_WRAP));
        } catch (Exception e) {
            failed = true;
        }
        assertTrue(failed);
    }
}
