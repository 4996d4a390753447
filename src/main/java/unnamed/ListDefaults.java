/*
 * Holds one shared immutable empty list; adding to it throws UnsupportedOperationException.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Shared empty defaults.
 */
public final class ListDefaults {
    public static final List EMPTY = Collections.emptyList();
}
