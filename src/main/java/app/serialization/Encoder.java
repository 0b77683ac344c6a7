/*
 * Writes an object to a kotlinx Encoder, which is named in full because this interface has the
 * same name.
 */
package app.serialization;

import app.serialization.descriptors.SerialDescriptor;

public interface Encoder {
    public void serialize(kotlinx.serialization.encoding.Encoder writer, Object target);
    public SerialDescriptor getDescriptor();
}
