/*
 * Keeps a process-wide first-in first-out queue of (service class name, work intent) pairs, filled
 * by the shadowed enqueue, and runs it on request. runAll drains the queue, including items
 * enqueued while earlier ones run, all under one deadline. Each item gets a newly created service
 * whose onHandleWork is called by reflection on a worker thread while the calling thread keeps
 * turning the main looper, so work that posts to the main thread and waits for it can finish. A
 * failure inside the work is rethrown on the calling thread as an AssertionError, and
 * Robolectric's @Resetter clears the queue between tests.
 */
package com.amazon.klite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Runs the work the app enqueues for its JobIntentServices, as the platform's job scheduler would:
 * Robolectric's scheduler keeps the job but drops its work items, so this shadow keeps each one, and
 * {@link #runAll} hands them in order to a created service's onHandleWork on a background thread
 * while the main looper runs. Use with {@code @Config(shadows = JobWork.class)}.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Every access locks the deque itself, because work running on the worker thread can enqueue
     * while the test thread polls.
     */
    private static final Deque<Object[]> QUEUE = new ArrayDeque<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (QUEUE) {
            QUEUE.add(new Object[] {job.getService().getClassName(), work.getIntent()});
        }
        // super still records the job in Robolectric's scheduler, so its own view of pending jobs
        // stays as it would be.
        return super.enqueue(job, work);
    }

    @Resetter
    public static void reset() {
        synchronized (QUEUE) {
            QUEUE.clear();
        }
    }

    /** The class names of the services whose work is queued, in order. */
    static java.util.List<String> queued() {
        java.util.List<String> names = new java.util.ArrayList<>();
        synchronized (QUEUE) {
            for (Object[] item : QUEUE) {
                names.add((String) item[0]);
            }
        }
        return names;
    }

    /** Runs the queued work, and the work it enqueues, one item at a time; the number of items run. */
    static int runAll(Duration within) throws Exception {
        // One deadline covers the whole drain: with 30 seconds and three items, the third only
        // gets the time the first two left.
        long end = System.nanoTime() + within.toNanos();
        int count = 0;
        while (runOne(end)) {
            count++;
        }
        return count;
    }

    /** Runs the first queued work item, if there is one. */
    static boolean runOne() throws Exception {
        return runOne(System.nanoTime() + Duration.ofSeconds(60).toNanos());
    }

    private static boolean runOne(long end) throws Exception {
        Object[] next;
        synchronized (QUEUE) {
            next = QUEUE.poll();
        }
        if (next == null) {
            return false;
        }
        // A new service is created (onCreate run) for each item; onHandleWork is looked up on
        // JobIntentService, where it is declared protected, hence setAccessible.
        Service service = Robolectric.buildService(Class.forName((String) next[0]).asSubclass(Service.class)).create().get();
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // A one-element array carries the failure out of the lambda; InvocationTargetException is
        // unwrapped so the reported cause is the work's own exception.
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                onHandleWork.invoke(service, (Intent) next[1]);
            } catch (InvocationTargetException e) {
                failure[0] = e.getCause();
            } catch (ReflectiveOperationException | RuntimeException e) {
                failure[0] = e;
            }
        }, "job-work");
        worker.start();
        // Gives the main looper 20 ms, then waits up to 10 ms for the worker, over and over,
        // throwing once the shared deadline has passed.
        while (worker.isAlive()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Work for " + next[0] + " did not finish in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            worker.join(10);
        }
        // A last idle runs what the work posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
        if (failure[0] != null) {
            throw new AssertionError("Work for " + next[0] + " failed", failure[0]);
        }
        return true;
    }
}
