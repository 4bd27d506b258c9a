/*
 * Lets clearContent run through an executor. When submitted to one, its result and any exception
 * reach the caller through the returned Future.
 */
package unnamed;

import java.util.concurrent.Callable;

/**
 * Callable wrapper that returns the accessor's result for the given policy.
 */
public final class ClearContentTask implements Callable {
    final AssetDownloader service;
    final StorageMode policy;

    public ClearContentTask(AssetDownloader service, StorageMode policy) {
        this.service = service;
        this.policy = policy;
    }

    @Override
    public Object call() throws Exception {
        return this.service.clearContent(this.policy);
    }
}
