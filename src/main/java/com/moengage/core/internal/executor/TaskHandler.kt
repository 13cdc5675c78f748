package com.moengage.core.internal.executor

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs an instance's background work, in order, on one worker thread.
 */
class TaskHandler internal constructor(private val logger: Logger, instanceId: String) {

    private val tag = "Core_TaskHandler"

    /**
     * A single thread, so jobs run one at a time, in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(getThreadFactoryForInstance(instanceId))

    private val runningTags = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Runs the job after the work already queued; false when a single-instance job is already
     * queued or running.
     */
    fun execute(job: Job): Boolean {
        // The add is the check itself: it fails while the tag is held, so two concurrent callers
        // cannot both pass.
        if (job.isSingleInstanceJob && !runningTags.add(job.jobTag)) {
            logger.log { "$tag execute() : Job with tag ${job.jobTag} can't be added." }
            return false
        }
        submitRunnable {
            try {
                job.runnable.run()
            } finally {
                // Released in finally, so a job that throws does not keep its tag blocked.
                if (job.isSingleInstanceJob) runningTags.remove(job.jobTag)
            }
        }
        return true
    }

    fun submit(job: Job): Boolean = execute(job)

    fun submitRunnable(runnable: Runnable) {
        try {
            executor.submit {
                try {
                    runnable.run()
                } catch (t: Throwable) {
                    // Logged here; otherwise the failure would stay inside the discarded Future
                    // and never be seen.
                    logger.log(LogLevel.ERROR, t) { "$tag submitRunnable() : " }
                }
            }
        } catch (t: Throwable) {
            // Submitting after shutdown throws; the error is logged and the work is dropped.
            logger.log(LogLevel.ERROR, t) { "$tag submitRunnable() : " }
        }
    }

    /**
     * Stops taking work, lets the queued work finish, then runs [onComplete].
     */
    fun cancelAllJobs(onComplete: () -> Unit) {
        executor.shutdown()
        // Waits on its own thread so the caller is not blocked; onComplete runs after at most 30
        // seconds, even when work is still running.
        Thread {
            try {
                executor.awaitTermination(30, TimeUnit.SECONDS)
            } finally {
                onComplete()
            }
        }.start()
    }
}
