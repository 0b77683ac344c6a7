/*
 * Joins Encoder and Deserializer so that one getDescriptor serves both directions.
 */
package app.serialization;

import app.serialization.descriptors.SerialDescriptor;

public interface Serializer extends Encoder, Deserializer {
    @Override
    SerialDescriptor getDescriptor();
}
