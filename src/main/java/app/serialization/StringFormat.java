/*
 * Turns an object into a string through the given Encoder, and also exposes a SerializersModule.
 */
package app.serialization;

public interface StringFormat extends ModuleProvider {
    String encodeToString(Encoder encoder, Object target);
}
