/*
 * Single-method contract mapping input bytes to hash bytes; the algorithm is left to
 * implementations.
 */
package pl.com.norveno.android.libs.security.generators;

/**
 * Calculates a hash of the given bytes.
 */
public interface HashCalculator {

    byte[] calculateHash(byte[] data);
}
