/*
 * Runs tasks on a cached thread pool that creates threads on demand and reuses idle ones, with
 * each thread named by a NamedThreadFactory built from the given name.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class NamedExecutor implements Executor {

    private final Executor delegate;

    public NamedExecutor(String name) {
        this.delegate = Executors.newCachedThreadPool(new NamedThreadFactory(name));
    }

    @Override
    public final void execute(Runnable runnable) {
        delegate.execute(runnable);
    }
}
