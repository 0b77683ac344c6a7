package collections;

import java.util.Collections;
import java.util.List;

/**
 * Collection helpers; only emptyList is used (SerialDescriptor's default annotations).
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** An empty, unmodifiable list. */
    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }
}
