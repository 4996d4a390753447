/*
 * Joins two strings; a null operand becomes the text null.
 */
package unnamed;

/**
 * String concatenation.
 */
public final class StringHelper {
    public static String plus(String first, String second) {
        return first + second;
    }
}
