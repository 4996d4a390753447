package unnamed;

import java.util.concurrent.Executor;

/**
 * Runs location callbacks; the caller of requestLocationUpdates implements it.
 */
public interface LocationUpdateExecutor extends Executor {
}
