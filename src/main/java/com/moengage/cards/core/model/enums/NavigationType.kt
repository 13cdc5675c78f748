/*
 * Navigation target kinds: DEEPLINK, RICHLANDING or SCREENNAME, nothing else.
 */
package com.moengage.cards.core.model.enums

internal enum class NavigationType {
    DEEPLINK,
    RICHLANDING,
    SCREENNAME,
}
