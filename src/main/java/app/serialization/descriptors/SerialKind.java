package app.serialization.descriptors;

/**
 * The kind of value a SerialDescriptor describes (SerialDescriptor.getKind); no members are called.
 */
public abstract class SerialKind {
}
