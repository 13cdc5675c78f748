package com.moengage.inapp.internal.model.testinapp

/**
 * A test in-app event and the app state it happened in.
 */
internal data class TestInAppEventTrackingData(
    val event: String,
    val state: String,
)
