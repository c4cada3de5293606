/*
 * Supplies a fixed salt that is copied at construction, so later changes to the caller's array do
 * not reach it.
 */
package pl.com.norveno.android.libs.security.generators;

import java.util.Arrays;

public class SimpleSaltGenerator implements SaltGenerator
{
    private byte[] salt;
    
    public SimpleSaltGenerator(byte[] salt)
    {
        if (salt == null)
            throw new IllegalArgumentException("Salt cannot be a null reference");
        
        this.salt = salt.clone(); //robimy kopię tablicy!
    }
    
    /**
     * Returns the stored array itself, so clean also zeroes any salt handed out earlier.
     */
    @Override
    public byte[] generateSalt() {
        return salt;
    }
    
    /**
     * After this call generateSalt returns null.
     */
    public void clean()
    {
        byte[] s = this.salt;
        this.salt = null;
        if (s != null)
            Arrays.fill(s, (byte)0);
    }
}
