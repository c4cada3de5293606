/*
 * Checked exception carrying the message of a failed point transformation.
 */
package org.rennetor;

/**
 * A coordinate transformation failed.
 */
public class PJException extends Exception {

    public PJException(String message) {
        super(message);
    }
}
