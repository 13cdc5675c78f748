/*
 * Returns true only if every named class loads. all stops at the first missing class, and an empty
 * array gives true.
 */
package com.moengage.core.internal.utils

/**
 * Checks the app's class path.
 */
internal class CoreUtility {

    fun verifyClassOnPath(classNames: Array<String>): Boolean = classNames.all {
        try {
            Class.forName(it)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
