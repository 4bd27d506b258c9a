/*
 * Adapts the platform job-scheduler engine to the WorkEngine work-queue interface. The scheduler
 * calls onStartJob, which stores the job parameters and asks the service to start processing. The
 * service then pulls work through dequeueWorkItem and marks each item done through
 * WorkItemWrapper.complete. onStopJob stops the current work and clears the parameters, after
 * which dequeue returns null and complete does nothing. The shared jobParams field is read and
 * cleared under lock.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Custom version of {@link JobServiceEngine} that allows us to make our implementation of a
 * {@link WorkEngine.WorkItem}
 *
 */
@TargetApi(Build.VERSION_CODES.O)
public final class JobIntentEngine extends JobServiceEngine implements WorkEngine.WorkEngineCallbacks {

    private static final String TAG = "KindleLiteJobServiceEngine";
    /**
     * Wraps one scheduler work item so the service sees it as a WorkItem. Its complete method
     * reports the item back through the stored job parameters.
     */
    final class WorkItemWrapper implements WorkEngine.WorkItem {
        final JobWorkItem workItem;

        WorkItemWrapper(JobWorkItem jobWork) {
            workItem = jobWork;
        }

        @Override
        public Intent getIntent() {
            return workItem.getIntent();
        }

        @Override
        public void complete() {
            synchronized (lock) {
                // Once the job has been stopped there are no parameters to report to, so
                // completion is skipped. Scheduler exceptions are logged and counted as metrics
                // rather than thrown.
                if (jobParams != null) {
                    try {
                        jobParams.completeWork(workItem);
                    } catch (SecurityException e) {
                        Metrics.logAccumulatedEvent(Metrics.Screen.JOB_INTENT_SERVICE, Metrics.EventName.JOB_INTENT_SERVICE_SECURITY_EXCEPTION, 1.0, service.getApplicationContext());
                        Log.e(TAG, "SecurityException in KindleLiteJobServiceEngine: Failed to run mParams.completeWork(mJobWork)." , e);
                    } catch (IllegalArgumentException e) {
                        Metrics.logAccumulatedEvent(Metrics.Screen.JOB_INTENT_SERVICE, Metrics.EventName.JOB_INTENT_SERVICE_ILLEGAL_ARGUMENT_EXCEPTION, 1.0, service.getApplicationContext());
                        Log.e(TAG, "IllegalArgumentException in KindleLiteJobServiceEngine: Failed to run mParams.completeWork(mJobWork)." , e);
                    }
                }
            }
        }
    }

    private final WorkEngine service;
    private final Object lock = new Object();
    private JobParameters jobParams;

    JobIntentEngine(WorkEngine intentService) {
        super(intentService);
        service = intentService;
    }

    @Override
    public final IBinder getServiceBinder() {
        return getBinder();
    }

    @Override
    public final WorkEngine.WorkItem dequeueWorkItem() {
        JobWorkItem jobWork;
        synchronized (lock) {
            if (jobParams == null) {
                return null;
            }
            jobWork = null;
            try {
                jobWork = jobParams.dequeueWork();
            } catch (SecurityException e) {
                Metrics.logAccumulatedEvent(Metrics.Screen.JOB_INTENT_SERVICE, Metrics.EventName.JOB_INTENT_SERVICE_SECURITY_EXCEPTION, 1.0, service.getApplicationContext());
                Log.e(TAG, "SecurityException in KindleLiteJobServiceEngine: Failed to run mParams.dequeueWork()." , e);
            } catch (IllegalArgumentException e) {
                Metrics.logAccumulatedEvent(Metrics.Screen.JOB_INTENT_SERVICE, Metrics.EventName.JOB_INTENT_SERVICE_ILLEGAL_ARGUMENT_EXCEPTION, 1.0, service.getApplicationContext());
                Log.e(TAG, "IllegalArgumentException in KindleLiteJobServiceEngine: Failed to run mParams.dequeueWork()." , e);
            }
        }
        if (jobWork != null) {
            // Extras are unpacked with the service's class loader, so Parcelable types defined by
            // the app can be read.
            jobWork.getIntent().setExtrasClassLoader(service.getClassLoader());
            return new WorkItemWrapper(jobWork);
        }
        return null;
    }

    @Override
    public final boolean onStartJob(JobParameters jobParameters) {
        jobParams = jobParameters;
        service.ensureProcessorRunning(false);
        // Returning true tells the scheduler the job keeps running after this call returns.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters jobParameters) {
        // Current work is stopped before the parameters are cleared. Returning true asks the
        // scheduler to reschedule the job.
        service.doStopCurrentWork();
        synchronized (lock) {
            jobParams = null;
        }
        return true;
    }

}
