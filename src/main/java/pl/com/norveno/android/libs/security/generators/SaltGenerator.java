/*
 * Single-method contract returning salt bytes; their length and source are left to
 * implementations.
 */
package pl.com.norveno.android.libs.security.generators;

/**
 * Gives the salt put before hashed data.
 */
public interface SaltGenerator {

    byte[] generateSalt();
}
