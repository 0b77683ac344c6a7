package runtime;

/**
 * Thrown where a default has no working implementation (see app.stubs.ArrayCreator).
 */
public class UnimplementedError extends Error {
    public UnimplementedError(String message) {
        super(message);
    }
}
