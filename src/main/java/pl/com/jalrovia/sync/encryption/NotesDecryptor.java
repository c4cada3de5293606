/*
 * Turns an encrypted note with its wrapped per-note key back into a plaintext NoteModel. decrypt
 * unwraps the key: it Base64-decodes it, RSA-decrypts it with the caller's private key, and builds
 * a SecretKey from the resulting bytes. decryptNote then copies the plaintext metadata as is and
 * decrypts each content field with that key through NoteEncryptionHelper's typed helpers. The
 * methods are static and keep no state. Every crypto or parse failure is thrown to the caller,
 * which in NoteDecryptionTask abandons the whole batch.
 */
package pl.com.jalrovia.sync.encryption;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.models.EncryptedNoteModel;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.NoteWithKey;

import static pl.com.jalrovia.sync.commons.NoteEncryptionHelper.decryptDateTimeValue;
import static pl.com.jalrovia.sync.commons.NoteEncryptionHelper.decryptDateValue;
import static pl.com.jalrovia.sync.commons.NoteEncryptionHelper.decryptFloatValue;
import static pl.com.jalrovia.sync.commons.NoteEncryptionHelper.decryptIntValue;
import static pl.com.jalrovia.sync.commons.NoteEncryptionHelper.decryptLongValue;
import static pl.com.jalrovia.sync.commons.NoteEncryptionHelper.decryptValue;

public class NotesDecryptor {
    /**
     * A new Cipher is created and initialised on every call, so calls share no cipher state. In a
     * batch, the private key string is parsed once per note.
     */
    public static NoteModel decrypt(NoteWithKey notesWithKeys, String privateKey) throws NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, ParseException, InvalidAlgorithmParameterException {
        Cipher rsa = Cipher.getInstance(NoteEncryptionHelper.RSA_TRANSFORMATION_DEF);
        rsa.init(Cipher.DECRYPT_MODE, NoteEncryptionHelper.preparePrivateKey(privateKey));
        // The stored key is decoded as Base64 without line wrapping. The RSA result is the raw
        // symmetric key bytes that prepareSecretKey turns into the note's key.
        byte[] keyBytes = rsa.doFinal(Base64.decode(notesWithKeys.getEncryptionKey(), Base64.NO_WRAP));
        NoteModel decryptedNote = decryptNote(notesWithKeys.getNote(), NoteEncryptionHelper.prepareSecretKey(keyBytes));
        return decryptedNote;
    }

    /**
     * Builds a fresh NoteModel and only reads from encryptedNote. An exception on any field
     * abandons the partly filled model.
     */
    private static NoteModel decryptNote(EncryptedNoteModel encryptedNote, SecretKey key) throws BadPaddingException, IllegalBlockSizeException, ParseException, NoSuchAlgorithmException, NoSuchPaddingException
            , InvalidAlgorithmParameterException, InvalidKeyException {
        NoteModel decryptedNoteModel = new NoteModel();
        // These identifying, owner and date fields are copied as is, without decryption.
        decryptedNoteModel.setNoteUuid(encryptedNote.getNoteUuid());
        decryptedNoteModel.setAddressForest(encryptedNote.getAddressForest());
        decryptedNoteModel.setNoteOwner(encryptedNote.getNoteOwner());
        decryptedNoteModel.setNoteSynchroDate(encryptedNote.getNoteSynchroDate());
        decryptedNoteModel.setNoteSaveDate(encryptedNote.getNoteSaveDate());
        decryptedNoteModel.setNoteOwnerName(encryptedNote.getNoteOwnerName());
        decryptedNoteModel.setNoteResponderName(encryptedNote.getNoteResponderName());
        // Every content field uses the same per-note key, and the helper is chosen to match the
        // setter's type: plain values, dates, date-times, floats, longs or ints.
        decryptedNoteModel.setNoteText(decryptValue(encryptedNote.getNoteText(), key));
        decryptedNoteModel.setCheckDate(decryptDateValue(encryptedNote.getCheckDate(), key));
        decryptedNoteModel.setNoteAddDate(decryptDateTimeValue(encryptedNote.getNoteAddDate(), key));
        decryptedNoteModel.setNoteModDate(decryptDateTimeValue(encryptedNote.getNoteModDate(), key));
        decryptedNoteModel.setNoteUserType(decryptValue(encryptedNote.getNoteUserType(), key));
        // Note type is copied as is, unlike the fields around it.
        decryptedNoteModel.setNoteType(encryptedNote.getNoteType());
        decryptedNoteModel.setPlanPos(decryptValue(encryptedNote.getPlanPos(), key));
        decryptedNoteModel.setPlanTypeCd(decryptValue(encryptedNote.getPlanTypeCd(), key));
        decryptedNoteModel.setMeasureCd(decryptValue(encryptedNote.getMeasureCd(), key));
        decryptedNoteModel.setStockNr(decryptValue(encryptedNote.getStockNr(), key));
        decryptedNoteModel.setOrigDocumentNr(decryptValue(encryptedNote.getOrigDocumentNr(), key));
        decryptedNoteModel.setSubStockNr(decryptValue(encryptedNote.getSubStockNr(), key));
        decryptedNoteModel.setBeginQty(decryptFloatValue(encryptedNote.getBeginQty(), key));
        decryptedNoteModel.setStockNr(decryptValue(encryptedNote.getStockNr(), key));
        decryptedNoteModel.setControlQty(decryptFloatValue(encryptedNote.getControlQty(), key));
        decryptedNoteModel.setControlLenght(decryptFloatValue(encryptedNote.getControlLenght(), key));
        decryptedNoteModel.setControlWidth(decryptFloatValue(encryptedNote.getControlWidth(), key));
        decryptedNoteModel.setControlHeight(decryptFloatValue(encryptedNote.getControlHeight(), key));
        decryptedNoteModel.setActivityCd(decryptValue(encryptedNote.getActivityCd(), key));
        decryptedNoteModel.setBookingDate(decryptValue(encryptedNote.getBookingDate(), key));
        decryptedNoteModel.setTypSzac(decryptValue(encryptedNote.getTypSzac(), key));
        decryptedNoteModel.setRokSzac(decryptValue(encryptedNote.getRokSzac(), key));
        decryptedNoteModel.setNrZlc(decryptLongValue(encryptedNote.getNrZlc(), key));
        decryptedNoteModel.setNrZes(decryptLongValue(encryptedNote.getNrZes(), key));
        decryptedNoteModel.setArtNr(decryptValue(encryptedNote.getArtNr(), key));
        decryptedNoteModel.setRecommendationDate(decryptDateValue(encryptedNote.getRecommendationDate(), key));
        decryptedNoteModel.setRealizationDate(decryptDateValue(encryptedNote.getRealizationDate(), key));
        decryptedNoteModel.setRealizationStatus(decryptValue(encryptedNote.getRealizationStatus(), key));
        decryptedNoteModel.setRecommendation(decryptValue(encryptedNote.getRealizationNote(), key));
        decryptedNoteModel.setForestSketchId(decryptLongValue(encryptedNote.getForestSketchId(), key));
        decryptedNoteModel.setDateOfTimberCollection(decryptDateValue(encryptedNote.getDateOfTimberCollection(), key));
        // A missing status stays null rather than false. Otherwise a decrypted integer of 1 gives
        // true, and any other value, such as 0 or 2, gives false.
        if (encryptedNote.getSilpStatus() == null) {
            decryptedNoteModel.setNoteSilpStatus(null);
        } else {
            decryptedNoteModel.setNoteSilpStatus(decryptIntValue(encryptedNote.getSilpStatus(), key) == 1);
        }
        decryptedNoteModel.setNoteSilpContent(decryptValue(encryptedNote.getSilpContent(), key));
        decryptedNoteModel.setNoteSilpNr(decryptIntValue(encryptedNote.getSilpNr(), key));
        decryptedNoteModel.setNoteDocNr(decryptValue(encryptedNote.getDocNr(), key));

        return decryptedNoteModel;
    }
}
