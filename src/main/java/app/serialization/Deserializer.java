/*
 * Reads an object from a kotlinx Decoder and exposes the matching SerialDescriptor.
 */
package app.serialization;

import kotlinx.serialization.encoding.Decoder;
import app.serialization.descriptors.SerialDescriptor;

public interface Deserializer {
    Object deserialize(Decoder reader);
    SerialDescriptor getDescriptor();
}
