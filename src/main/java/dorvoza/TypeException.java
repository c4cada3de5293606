/*
 * Checked exception; the no-argument form uses its class name as message.
 */
package dorvoza;

public class TypeException extends Exception {

    public TypeException() {
        super("TypeException");
    }

    public TypeException(String message) {
        super(message);
    }
}
