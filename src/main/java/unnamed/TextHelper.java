/*
 * Plain concatenation helpers; for example, appendNumber(3, "Dose ") gives Dose 3, with the number
 * after the text.
 */
package unnamed;

/**
 * Text building.
 */
public final class TextHelper {
    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /** The text followed by the number. */
    public static String appendNumber(int number, String text) {
        return text + number;
    }
}
