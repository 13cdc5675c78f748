package com.moengage.core.internal.executor

/**
 * A named unit of work; a single-instance job is dropped while another job with its tag is
 * waiting or running.
 */
class Job(
    val jobTag: String,
    val isSingleInstanceJob: Boolean,
    val runnable: Runnable
)
