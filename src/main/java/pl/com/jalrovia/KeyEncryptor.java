/*
 * Re-wraps a note's symmetric key for newly added users. The stored note key, RSA-encrypted and
 * Base64 text, is opened with the caller's private key and turned into an AES key. That key is
 * then RSA-encrypted again with each new user's public key. Each result pairs the note UUID with
 * the user's id, as licence id, and the new Base64 key.
 */
package pl.com.jalrovia;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.models.EncryptedKeysToUpdate;
import pl.com.jalrovia.sync.models.EncryptionKey;
import pl.com.jalrovia.sync.models.KeysToUpdate;
import pl.com.jalrovia.sync.models.UserModel;

public class KeyEncryptor {
    public KeyEncryptor() {
    }

    /**
     * Returns an empty list before any crypto runs when there are no new users. Returns null if
     * the unwrap step or any single user's re-encryption throws, so one failing public key drops
     * the results for every user.
     */
    public static List<EncryptedKeysToUpdate> encrypt(KeysToUpdate noteKey, String privateKey) {
        if (noteKey.getNewUsers() == null || noteKey.getNewUsers().size() == 0) {return new ArrayList<>();}
        byte[] encryptedKey = null;
        byte[] encodedKey = null;
        try {
            Cipher rsaCipher = Cipher.getInstance(NoteEncryptionHelper.RSA_TRANSFORMATION_DEF);
            rsaCipher.init(Cipher.DECRYPT_MODE, NoteEncryptionHelper.preparePrivateKey(privateKey));
            // After this call encryptedKey holds the plain key bytes recovered from the stored
            // value. NO_WRAP matches the encoding used for the outgoing keys below.
            encryptedKey = rsaCipher.doFinal(Base64.decode(noteKey.getNoteEncryptionKey().getEncryptionKey(), Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidKeySpecException |
                IllegalBlockSizeException | BadPaddingException e) {
            //TODO: przekazanie informacji o tym ze generowanie kluczy sie nie powiodlo
            e.printStackTrace();
            return null;
        }

        SecretKey aesKey = NoteEncryptionHelper.prepareSecretKey(encryptedKey);

        List<EncryptedKeysToUpdate> keysWithUpdateKey = new ArrayList<>();

        try {
            for (UserModel user : noteKey.getNewUsers()) {
                EncryptedKeysToUpdate newEncryptionKey = new EncryptedKeysToUpdate();
                newEncryptionKey.setNoteUuid(noteKey.getNoteUuid());
                EncryptionKey encKey = new EncryptionKey();
                encKey.setLicenceId(user.getId());
                // A fresh cipher is set up for each user's public key. The same AES key bytes are
                // wrapped every time, so all listed users end up with one shared note key.
                Cipher rsaCipher = Cipher.getInstance(NoteEncryptionHelper.RSA_TRANSFORMATION_DEF);
                rsaCipher.init(Cipher.ENCRYPT_MODE, NoteEncryptionHelper.preparePublicKey(user.getUserDetails().getPublicKey()));
                encodedKey = rsaCipher.doFinal(aesKey.getEncoded());
                encKey.setEncryptionKey(Base64.encodeToString(encodedKey, Base64.NO_WRAP));
                newEncryptionKey.setNoteEncryptionKey(encKey);
                keysWithUpdateKey.add(newEncryptionKey);

            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException |
                InvalidKeySpecException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
        return keysWithUpdateKey;
    }
}
