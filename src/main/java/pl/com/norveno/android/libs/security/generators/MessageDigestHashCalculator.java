/*
 * Hashes a byte array with a java.security.MessageDigest algorithm chosen by name, optionally
 * putting a salt from a SaltGenerator in front of the data. The constructor only checks that the
 * name is non-empty. Each calculateHash call creates a fresh digest, so no digest state is shared
 * between calls.
 */
package pl.com.norveno.android.libs.security.generators;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestHashCalculator implements HashCalculator {

    public static final String SHA_1_ALGORITHM = "SHA-1";
    public static final String SHA_256_ALGORITHM = "SHA-256";
    public static final String MD5_ALGORITHM = "MD5";
    
    private final String hashAlgorithm;
    private final SaltGenerator saltGenerator;
   
    /**
     * 
     * @param hashAlgorithm - e.g. MessageDigestHashCalculator.MD5_ALGORITHM, MessageDigestHashCalculator.SHA_1_ALGORITHM or MessageDigestHashCalculator.SHA_256_ALGORITHM.
     */
    public MessageDigestHashCalculator(String hashAlgorithm)
    {
        this(hashAlgorithm, null);
    }   
    
    /**
     * 
     * @param hashAlgorithm - e.g. MessageDigestHashCalculator.MD5_ALGORITHM, MessageDigestHashCalculator.SHA_1_ALGORITHM or MessageDigestHashCalculator.SHA_256_ALGORITHM.
     * @param saltGenerator A salt generator. It may be null if a salt is not needed.
     */
    public MessageDigestHashCalculator(String hashAlgorithm, SaltGenerator saltGenerator)
    {
        if (hashAlgorithm == null || hashAlgorithm.length() == 0)
            throw new IllegalArgumentException("Hash algorithm cannot be an empty string.");
        
        this.hashAlgorithm = hashAlgorithm;
        this.saltGenerator = saltGenerator;
    }
    
    @Override
    public byte[] calculateHash(byte[] level1Bytes)
    {
        if (level1Bytes == null)
            throw new IllegalArgumentException("Input data cannot be a null reference.");
        
        MessageDigest digest;
        try {
            // An unknown algorithm name is reported here, on every call, as IllegalStateException
            // rather than at construction.
            digest = MessageDigest.getInstance(hashAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new IllegalStateException(String.format("No hash algorithm as '%s'", hashAlgorithm), e); 
        }
                
        // The salt is fed before the data, so with salt {1,2} and input {3} the result equals the
        // hash of {1,2,3}; without a generator only the input is hashed.
        if (saltGenerator != null)
            digest.update(saltGenerator.generateSalt());
        
        digest.update(level1Bytes);
        // The output length is fixed by the algorithm: 16 bytes for MD5, 20 for SHA-1 and 32 for
        // SHA-256.
        return digest.digest();
    }
}
