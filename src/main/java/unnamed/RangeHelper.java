/*
 * Builds a list of consecutive boxed ints; when end is not above start the list is empty. For
 * example, until(2, 5) gives 2, 3, 4.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Integer ranges.
 */
public final class RangeHelper {

    /** The ints from start up to, but not including, end. */
    public static List<Integer> until(int start, int end) {
        ArrayList<Integer> range = new ArrayList<>();
        for (int i = start; i < end; i++) range.add(i);
        return range;
    }
}
