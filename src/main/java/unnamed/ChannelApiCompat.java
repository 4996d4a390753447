/*
 * One empty static hook; calling prepare has no effect at all.
 */
package unnamed;

/**
 * Marks the use of the notification channel API; nothing to prepare on the API levels built here.
 */
public final class ChannelApiCompat {
    public static void prepare() {
    }
}
