/*
 * Encrypts notes for sharing: each note's sensitive fields are encrypted under a key made for that
 * note, and that key is then RSA-encrypted with the public key of every user whose forest
 * addresses cover the note's forest address. encrypt drives the flow, calling encryptNote once per
 * note and userNoteMatch, which relies on isForestPrefix, once per user per note. Identifying
 * fields stay in plaintext, and each wrapped key lets its recipient recover the note key with the
 * matching private key, as RecommendationEncryptor.decryptKey does.
 */
package pl.com.jalrovia.sync.encryption;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.models.EncryptedNoteModel;
import pl.com.jalrovia.sync.models.EncryptionKey;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.NoteWithKeys;
import pl.com.jalrovia.sync.models.UserModel;

public class NotesEncryptor {

    // A note matches a user when its forest address starts with one of the user's forest addresses.
    private static boolean userNoteMatch(List<String> userForests, String noteForest) {
        // The prefix must end at a separator or at the end of the address, so a user forest "1.2"
        // does not match a note forest "1.20".
        for (String userForest : userForests) {
            if (isForestPrefix(userForest, noteForest)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts userForest as a prefix only on a boundary: once startsWith holds, it passes if the
     * user forest is empty, the two are equal, the user forest ends in a non-alphanumeric
     * character, or the next note character is one. Examples: "1.2" against "1.2.5" passes because
     * charAt(3) is '.'; "1.2" against "1.20" fails because '2' and '0' are both digits; "1."
     * against "1.20" passes on its trailing dot; "" matches every note. A null noteForest throws
     * NullPointerException at startsWith.
     */
    private static boolean isForestPrefix(String userForest, String noteForest) {
        if (!noteForest.startsWith(userForest)) {
            return false;
        }
        int n = userForest.length();
        return n == 0 || n == noteForest.length()
                || !Character.isLetterOrDigit(userForest.charAt(n - 1))
                || !Character.isLetterOrDigit(noteForest.charAt(n));
    }

    // Each note is encrypted with its own AES key, which is then RSA-encrypted for every matching user.
    public static List<NoteWithKeys> encrypt(List<NoteModel> notes, List<UserModel> users)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
        List<NoteWithKeys> ret = new ArrayList<>();

        // One output entry is added per note, in input order, even when no user matches; such an
        // entry carries an empty recipients list.
        for (int i = 0; i < notes.size(); i++) {
            // The key is generated before the user loop so the note body and every recipient's
            // wrapped copy use the same key, while each note gets its own.
            SecretKey key = NoteEncryptionHelper.generateRandomAesKey();
            NoteModel note = notes.get(i);
            NoteWithKeys nk = new NoteWithKeys();
            List<EncryptionKey> encKeys = new ArrayList<>();
            nk.setNote(encryptNote(key, note));

            // Users are checked in list order; a user listed twice gets two wrapped keys, and a
            // user with no matching forest gets none.
            for (UserModel userModel : users) {
                if (userNoteMatch(userModel.getUserDetails().getAddressForest(), note.getAddressForest())) {
                    EncryptionKey eKey = new EncryptionKey();
                    PublicKey pk = NoteEncryptionHelper.preparePublicKey(userModel.getUserDetails().getPublicKey());
                    // A new Cipher is created and initialised for each recipient, using the same
                    // RSA transformation constant that RecommendationEncryptor.decryptKey uses to
                    // unwrap.
                    Cipher cipher = Cipher.getInstance(NoteEncryptionHelper.RSA_TRANSFORMATION_DEF);
                    cipher.init(Cipher.ENCRYPT_MODE, pk);
                    // Only the encoded key bytes are RSA-encrypted, not the note; any exception
                    // here aborts the whole call, so no partial list is returned.
                    byte[] encrypted = cipher.doFinal(key.getEncoded());
                    // NO_WRAP keeps the Base64 text on one line, matching the NO_WRAP decode on
                    // the receiving side.
                    eKey.setEncryptionKey(Base64.encodeToString(encrypted, Base64.NO_WRAP));
                    // The recipient is recorded by user id, which the model stores as the licence
                    // id.
                    eKey.setLicenceId(userModel.getId());
                    encKeys.add(eKey);
                }

            }

            nk.setRecipients(encKeys);
            ret.add(nk);
        }

        return ret;
    }

    /**
     * Copies the identifying metadata (uuid, forest address, owner, synchro and save dates, note
     * type) in plaintext and encrypts the other fields with the note key, choosing the date,
     * date-time or plain helper per field.
     */
    private static EncryptedNoteModel encryptNote(SecretKey key, NoteModel note) throws BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException {
        EncryptedNoteModel encryptedNote = new EncryptedNoteModel();
        encryptedNote.setNoteUuid(note.getNoteUuid());
        encryptedNote.setAddressForest(note.getAddressForest());
        encryptedNote.setNoteOwner(note.getNoteOwner());
        encryptedNote.setNoteSynchroDate(note.getNoteSynchroDate());
        encryptedNote.setNoteSaveDate(note.getNoteSaveDate());
        encryptedNote.setNoteText(NoteEncryptionHelper.encryptValue(note.getNoteText(), key));
        encryptedNote.setCheckDate(NoteEncryptionHelper.encryptDateValue(note.getCheckDate(), key));
        encryptedNote.setNoteAddDate(NoteEncryptionHelper.encryptDateTimeValue(note.getNoteAddDate(), key));
        encryptedNote.setNoteModDate(NoteEncryptionHelper.encryptDateTimeValue(note.getNoteModDate(), key));
        encryptedNote.setNoteUserType(NoteEncryptionHelper.encryptValue(note.getNoteUserType(), key));
        encryptedNote.setNoteType(note.getNoteType());
        encryptedNote.setPlanPos(NoteEncryptionHelper.encryptValue(note.getPlanPos(), key));
        encryptedNote.setPlanTypeCd(NoteEncryptionHelper.encryptValue(note.getPlanTypeCd(), key));
        encryptedNote.setMeasureCd(NoteEncryptionHelper.encryptValue(note.getMeasureCd(), key));
        encryptedNote.setStockNr(NoteEncryptionHelper.encryptValue(note.getStockNr(), key));
        encryptedNote.setOrigDocumentNr(NoteEncryptionHelper.encryptValue(note.getOrigDocumentNr(), key));
        encryptedNote.setSubStockNr(NoteEncryptionHelper.encryptValue(note.getSubStockNr(), key));
        encryptedNote.setBeginQty(NoteEncryptionHelper.encryptValue(note.getBeginQty(), key));
        encryptedNote.setStockNr(NoteEncryptionHelper.encryptValue(note.getStockNr(), key));
        encryptedNote.setControlQty(NoteEncryptionHelper.encryptValue(note.getControlQty(), key));
        encryptedNote.setControlLenght(NoteEncryptionHelper.encryptValue(note.getControlLenght(), key));
        encryptedNote.setControlWidth(NoteEncryptionHelper.encryptValue(note.getControlWidth(), key));
        encryptedNote.setControlHeight(NoteEncryptionHelper.encryptValue(note.getControlHeight(), key));
        encryptedNote.setActivityCd(NoteEncryptionHelper.encryptValue(note.getActivityCd(), key));
        encryptedNote.setBookingDate(NoteEncryptionHelper.encryptValue(note.getBookingDate(), key));
        encryptedNote.setTypSzac(NoteEncryptionHelper.encryptValue(note.getTypSzac(), key));
        encryptedNote.setRokSzac(NoteEncryptionHelper.encryptValue(note.getRokSzac(), key));
        encryptedNote.setNrZlc(NoteEncryptionHelper.encryptValue(note.getNrZlc(), key));
        encryptedNote.setNrZes(NoteEncryptionHelper.encryptValue(note.getNrZes(), key));
        encryptedNote.setArtNr(NoteEncryptionHelper.encryptValue(note.getArtNr(), key));
        encryptedNote.setForestSketchId(NoteEncryptionHelper.encryptValue(note.getForestSketchId(), key));
        encryptedNote.setDateOfTimberCollection(NoteEncryptionHelper.encryptDateValue(note.getDateOfTimberCollection(), key));
        // The boolean silp status becomes an Integer before encryption, true giving 1 and false 0;
        // a null status stays null instead of being encrypted.
        if (note.getNoteSilpStatus() == null) {
            encryptedNote.setSilpStatus(null);
        } else {
            Integer silpStatus = note.getNoteSilpStatus()? 1: 0;
            encryptedNote.setSilpStatus(NoteEncryptionHelper.encryptValue(silpStatus, key));
        }
        encryptedNote.setSilpContent(NoteEncryptionHelper.encryptValue(note.getNoteSilpContent(), key));
        encryptedNote.setSilpNr(NoteEncryptionHelper.encryptValue(note.getNoteSilpNr(), key));
        encryptedNote.setDocNr(NoteEncryptionHelper.encryptValue(note.getNoteDocNr(), key));
        encryptedNote.setRecommendationDate(NoteEncryptionHelper.encryptDateValue(note.getRecommendationDate(), key));
        encryptedNote.setRealizationDate(NoteEncryptionHelper.encryptDateValue(note.getRealizationDate(), key));
        encryptedNote.setRealizationStatus(NoteEncryptionHelper.encryptValue(note.getRealizationStatus(), key));
        encryptedNote.setRealizationNote(NoteEncryptionHelper.encryptValue(note.getRecommendation(), key));

        return encryptedNote;
    }
}
