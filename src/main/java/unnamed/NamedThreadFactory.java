/*
 * Creates threads named by a prefix plus a running count that starts at one.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger threadNumber;
    private final String namePrefix;

    NamedThreadFactory(String namePrefix) {
        this.threadNumber = new AtomicInteger(1);
        this.namePrefix = namePrefix;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // getAndIncrement gives each concurrent call a distinct number, so names run "prefix#1",
        // "prefix#2" and so on.
        return new Thread(runnable, String.format("%s#%d", namePrefix, threadNumber.getAndIncrement()));
    }
}
