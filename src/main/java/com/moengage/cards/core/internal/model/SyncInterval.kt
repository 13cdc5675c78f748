/*
 * Holds one Long sync interval per trigger (app open, app inbox, pull to refresh, user activity),
 * read from JSON.
 */
package com.moengage.cards.core.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

private const val IMMEDIATE_SYNC = "immediate"

private const val IMMEDIATE_SYNC_INTERVAL = 0L

private const val APP_OPEN_SYNC = "app_open"

private const val APP_INBOX_SYNC = "app_inbox"

private const val PULL_TO_REFRESH_SYNC = "pull_to_refresh"

private const val USER_ACTIVITY_SYNC = "user_activity"

/**
 * Decoding fails if any of the four named keys is missing; immediate is keyed by its property name
 * and becomes 0 when absent.
 */
@Serializable
internal data class SyncInterval(
    @SerialName(APP_OPEN_SYNC) val appOpen: Long,
    @SerialName(APP_INBOX_SYNC) val appInbox: Long,
    @SerialName(PULL_TO_REFRESH_SYNC) val pullToRefresh: Long,
    @SerialName(USER_ACTIVITY_SYNC) val userActivity: Long,
    val immediate: Long = IMMEDIATE_SYNC_INTERVAL,
)
