package com.moengage.core.internal.notifier

import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.model.TaskData
import com.moengage.core.internal.notifier.model.TaskType

/**
 * Runs an observer's work inline, or on the instance's task handler when the data asks for async
 * handling, in the form the task type names.
 */
internal fun handleStateObserverTask(
    sdkInstance: SdkInstance,
    data: BaseData,
    taskType: TaskType = TaskType.SUBMIT_RUNNABLE,
    taskData: TaskData = TaskData.EmptyTaskData(),
    block: () -> Unit
) {
    // Without async handling the block runs on the caller's thread and has finished before this
    // returns.
    if (!data.shouldHandleAsync) {
        block()
        return
    }
    // Task data that is not JobTaskData gives the default tag STATE_OBSERVER_TASK and a job that
    // is not single-instance.
    val jobData = taskData as? TaskData.JobTaskData
    when (taskType) {
        TaskType.SUBMIT_JOB, TaskType.EXECUTE_JOB -> {
            val job = Job(jobData?.jobTag ?: "STATE_OBSERVER_TASK", jobData?.isSingleInstanceJob ?: false) { block() }
            if (taskType == TaskType.SUBMIT_JOB) sdkInstance.taskHandler.submit(job) else sdkInstance.taskHandler.execute(job)
        }
        TaskType.SUBMIT_RUNNABLE, TaskType.EXECUTE_RUNNABLE -> sdkInstance.taskHandler.submitRunnable { block() }
    }
}
