/*
 * Process-wide runner for HttpRequest objects: a lazily built singleton owns a thread pool and a
 * bandwidth tracker, and all four submission paths set the request's requestMonitor to the manager
 * first. runSync runs on the caller's thread; execute, submit and submitAll queue on the pool.
 * shutdown drains the pool and clears the singleton so the next getInstance builds a fresh one.
 */
package unnamed;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkManager {
   private static final TimeUnit keepAliveUnit;
   private Set<HttpRequest> activeRequests = new HashSet<>();
   private ThreadPoolExecutor executor;
   private static NetworkManager instance;
   public BandwidthTracker bandwidthMonitor;

   private NetworkManager() {
      this.bandwidthMonitor = BandwidthTracker.BandwidthTrackerFactory.INSTANCE;
      // One core thread, up to 8, extra idle threads kept 60 seconds; with an unbounded queue,
      // tasks are rejected only after shutdown, and DiscardPolicy drops those silently.
      this.executor = new ThreadPoolExecutor(1, 8, 60L, keepAliveUnit, new LinkedBlockingQueue(), new ThreadPoolExecutor.DiscardPolicy());
   }

   public static RequestResult runSync(HttpRequest request) {
      request.requestMonitor = getInstance();
      return request.performRequest();
   }

   public final void execute(HttpRequest request) {
      request.requestMonitor = this;
      this.executor.execute(request);
   }

   public static synchronized NetworkManager getInstance() {
      if (instance == null) {
         synchronized(NetworkManager.class) {
            if (instance == null) {
               Log.d("NetworkManager", "Instantiating NetworkManager");
               instance = new NetworkManager();
            }
         }
      }

      return instance;
   }

   public final void submitAll(RequestBatch batch) {
      for (HttpRequest request : batch.requests) {
         request.requestMonitor = this;
         // submit wraps the request in a Future that is discarded, so an exception escaping run
         // stays in that Future instead of reaching the worker thread, unlike execute.
         this.executor.submit((Runnable)request);
      }

   }

   public final synchronized void shutdown() {
      this.executor.shutdown();

      try {
         // Waits up to 3 seconds for queued and running work; shutdownNow then interrupts the
         // workers, and its list size counts tasks that never started.
         if (!this.executor.awaitTermination(3L, TimeUnit.SECONDS)) {
            Log.w("NetworkManager", "Dropping remaining requests: " + this.executor.shutdownNow().size());
         } else {
            Log.d("NetworkManager", "Executor successfully terminated.");
         }
      } catch (InterruptedException e) {
         Log.e("NetworkManager", "Dropping remaining requests: " + this.executor.shutdownNow().size(), e);
      }

      this.bandwidthMonitor.reset();
      instance = null;
   }

   public final void submit(HttpRequest request) {
      request.requestMonitor = this;
      this.executor.submit((Runnable)request);
   }

   protected final synchronized void trackRequest(HttpRequest request) {
      this.activeRequests.add(request);
      Log.d("NetworkManager", "Executing requests: " + this.activeRequests + "; Pending requests: " + this.executor.getQueue().size() + "; Active threads: " + this.executor.getPoolSize() + "/" + this.executor.getMaximumPoolSize() + "; Current bandwidth: " + this.bandwidthMonitor.getQuality());
   }

   protected final synchronized void untrackRequest(HttpRequest request) {
      this.activeRequests.remove(request);
   }

   static {
      keepAliveUnit = TimeUnit.SECONDS;
   }
}
