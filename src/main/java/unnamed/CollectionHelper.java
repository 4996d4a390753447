/*
 * Raw-typed list helpers. They copy any Iterable into a fresh ArrayList, take a list's first
 * element, and join elements into a string through a caller-supplied transform.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * List helpers used by the reminder and widget code.
 */
public final class CollectionHelper {

    /**
     * Copies in iteration order into a new ArrayList the caller owns, so later changes to elements
     * do not show in the result.
     */
    public static List toList(Iterable elements) {
        ArrayList list = new ArrayList();
        for (Object element : elements) list.add(element);
        return list;
    }

    /** Throws NoSuchElementException when the list is empty. */
    public static Object first(List list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.get(0);
    }

    /**
     * Joins each element through transform with separator between them; a null prefix or postfix
     * adds nothing.
     */
    public static String joinToString(Iterable elements, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function transform) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) sb.append(prefix);
        int count = 0;
        for (Object element : elements) {
            // The post-increment puts the separator before every element except the first; for
            // example, three elements with ", " give a, b, c with no trailing separator.
            if (count++ > 0) sb.append(separator);
            // The transform must return a CharSequence, otherwise this cast throws
            // ClassCastException.
            sb.append((CharSequence) transform.apply(element));
        }
        if (postfix != null) sb.append(postfix);
        return sb.toString();
    }
}
