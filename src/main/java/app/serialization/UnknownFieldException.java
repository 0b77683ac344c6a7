/*
 * Serialization failure for an unrecognized field; the int constructor builds the message, e.g. 4
 * gives "An unknown field for index 4".
 */
package app.serialization;

public final class UnknownFieldException extends SerializationException {
    public UnknownFieldException(String message) {
        super(message);
    }
    public UnknownFieldException(int field) {
        this("An unknown field for index " + field);
    }
}
