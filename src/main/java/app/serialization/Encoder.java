package app.serialization;

import encoding.ValueWriter;
import app.serialization.descriptors.SerialDescriptor;

/**
 * Writes target through the writer; getDescriptor reports the shape being written.
 */
public interface Encoder {
    public void serialize(ValueWriter writer, Object target);
    public SerialDescriptor getDescriptor();
}
