package encoding;

/**
 * Target that an Encoder writes through; no members are called.
 */
public interface ValueWriter {
}
