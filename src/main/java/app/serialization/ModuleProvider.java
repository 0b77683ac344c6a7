package app.serialization;

import modules.SerialModule;

/**
 * Exposes the SerialModule that an implementing format carries.
 */
public interface ModuleProvider {
    SerialModule getModule();
}
