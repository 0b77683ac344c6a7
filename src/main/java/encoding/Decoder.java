package encoding;

/**
 * Source that a Deserializer reads from; no members are called.
 */
public interface Decoder {
}
