package com.moengage.core.internal.notifier.model

/**
 * These are the types of task that are executed by the SDK.
 */
internal enum class TaskType {
    /**
     * Task is submitted to job processor.
     */
    SUBMIT_JOB,

    /**
     * Task is submitted to sdk executor and will be executed by the sdk.
     */
    SUBMIT_RUNNABLE,

    /**
     * Task is executed from job processor.
     */
    EXECUTE_JOB,

    /**
     * Task is executed from sdk executor.
     */
    EXECUTE_RUNNABLE,
}
