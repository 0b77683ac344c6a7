package modules;

/**
 * The module a serialization format carries (ModuleProvider.getModule); no members are called.
 */
public interface SerialModule {
}
