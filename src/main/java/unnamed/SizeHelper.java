/*
 * Gives a list capacity hint from any Iterable, counting elements only when the size is known
 * without iterating.
 */
package unnamed;

import java.util.Collection;

/**
 * Capacity hints.
 */
public final class SizeHelper {

    /** The size of a Collection, else 10 as a capacity hint. */
    public static int collectionSize(Iterable elements) {
        return elements instanceof Collection ? ((Collection) elements).size() : 10;
    }
}
