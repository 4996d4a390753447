/*
 * Case-insensitive mode lowercases both strings in the default locale before searching, so locale
 * rules can affect the result.
 */
package unnamed;

/**
 * Substring checks.
 */
public final class StringChecks {

    /** Whether text contains part. */
    public static boolean contains(String text, String part, boolean ignoreCase) {
        if (ignoreCase) return text.toLowerCase().contains(part.toLowerCase());
        return text.contains(part);
    }
}
