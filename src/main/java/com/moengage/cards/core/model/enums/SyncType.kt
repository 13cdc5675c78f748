/*
 * Sync triggers: app open, inbox open, pull to refresh, or immediate.
 */
package com.moengage.cards.core.model.enums

internal enum class SyncType {
    APP_OPEN,
    INBOX_OPEN,
    PULL_TO_REFRESH,
    IMMEDIATE
}
