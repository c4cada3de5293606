/*
 * Encrypts recommendations with the same per-note key their note was shared with. For each
 * recommendation, encrypt finds the RecommendationKey entries with the same note uuid and owner
 * id, unwraps each key through decryptKey using the caller's RSA private key, rebuilds it as a
 * SecretKey and hands it to encryptRecommendation. decryptKey undoes the wrapping done in
 * NotesEncryptor.encrypt: a Base64 NO_WRAP decode followed by RSA decryption with the shared
 * transformation.
 */
package pl.com.jalrovia.sync.encryption;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.models.EncryptedRecommendationModel;
import pl.com.jalrovia.sync.models.RecommendationKey;
import pl.com.jalrovia.sync.models.RecommendationModel;

public class RecommendationEncryptor {
    public static List<EncryptedRecommendationModel> encrypt(List<RecommendationModel> recommendationModelList, List<RecommendationKey> recommendationKeylist, String encodedPrivateKey) throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidKeySpecException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
        List<EncryptedRecommendationModel> ret = new ArrayList<>();

        // Every key is checked against every recommendation, so the work grows as their product; a
        // recommendation with no matching key is left out of the result, and one with two matching
        // keys appears twice, in key-list order.
        for(RecommendationModel recommendationModel: recommendationModelList) {
            for(RecommendationKey encryptionKey:recommendationKeylist) {
                // A null note uuid on a recommendation throws NullPointerException here.
                if (recommendationModel.getNoteUuid().equals(encryptionKey.getNoteUuid())
                        && recommendationModel.getNoteOwnerId() == encryptionKey.getOwnerId())
                {
                    // The private key is parsed again for each match inside decryptKey rather than
                    // once per call.
                    byte[] keyBytes = decryptKey(encodedPrivateKey,encryptionKey.getEncryptionKey());
                    SecretKey secretKey = NoteEncryptionHelper.prepareSecretKey(keyBytes);
                    ret.add(encryptRecommendation(recommendationModel, secretKey));
                }
            }
        }


        return ret;
    }

    private static EncryptedRecommendationModel encryptRecommendation(RecommendationModel recommendation, SecretKey key) throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, UnsupportedEncodingException {
        EncryptedRecommendationModel encryptedRecommendation = new EncryptedRecommendationModel();
        // Uuid and owner id stay in plaintext so the result can be paired with its note; the
        // dates, status and note text are encrypted with the unwrapped key.
        encryptedRecommendation.setNoteUuid(recommendation.getNoteUuid());
        encryptedRecommendation.setNoteOwnerId(recommendation.getNoteOwnerId());
        encryptedRecommendation.setRecommendationDate(NoteEncryptionHelper.encryptDateValue(recommendation.getRecommendationDate(), key));
        encryptedRecommendation.setRealizationDate(NoteEncryptionHelper.encryptDateValue(recommendation.getRealizationDate(), key));
        encryptedRecommendation.setRealizationStatus(NoteEncryptionHelper.encryptValue(recommendation.getRealizationStatus(), key));
        encryptedRecommendation.setRealizationNote(NoteEncryptionHelper.encryptValue(recommendation.getRealizationNote(), key));
        encryptedRecommendation.setRecommendationDate(NoteEncryptionHelper.encryptDateValue(recommendation.getRecommendationDate(), key));
         return encryptedRecommendation;
    }

    private static byte []decryptKey(String encodedPrivateKey, String encodedEncryptionKey) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        PrivateKey pk = NoteEncryptionHelper.preparePrivateKey(encodedPrivateKey);
        Cipher cipher = Cipher.getInstance(NoteEncryptionHelper.RSA_TRANSFORMATION_DEF);
        cipher.init(Cipher.DECRYPT_MODE, pk);
        return cipher.doFinal(Base64.decode(encodedEncryptionKey, Base64.NO_WRAP));
    }
}
