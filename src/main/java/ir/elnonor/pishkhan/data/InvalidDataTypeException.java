/*
 * Unchecked error thrown when a field's Java type has no SQL column type.
 */
package ir.elnonor.pishkhan.data;

public class InvalidDataTypeException extends RuntimeException {

    public InvalidDataTypeException(String msg) {
        super(msg);
    }
}
