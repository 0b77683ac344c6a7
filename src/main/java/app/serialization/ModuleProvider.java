package app.serialization;

import kotlinx.serialization.modules.SerializersModule;

/**
 * Exposes the SerializersModule that an implementing format carries.
 */
public interface ModuleProvider {
    SerializersModule getModule();
}
