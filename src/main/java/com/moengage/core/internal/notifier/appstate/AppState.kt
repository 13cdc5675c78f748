/*
 * The two app states passed to AppStateObserver inside AppStateData.
 */
package com.moengage.core.internal.notifier.appstate

enum class AppState {
    ON_FOREGROUND,
    ON_BACKGROUND
}
