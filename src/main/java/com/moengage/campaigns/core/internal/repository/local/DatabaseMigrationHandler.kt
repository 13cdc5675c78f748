/*
 * Copies every universal link click row from the previous database into the current one, reading
 * the previous table in ascending _id order and inserting each row as it is read. A null cursor
 * ends the copy quietly. Any error is logged and stops the copy, and rows already inserted stay in
 * place; the cursor is closed on every path.
 */
package com.moengage.campaigns.core.internal.repository.local

import android.database.Cursor
import com.moengage.campaigns.core.internal.MODULE_TAG
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.database.contract.UNIVERSAL_LINK_CLICKS_PROJECTION

/**
 * Copies the stored universal link clicks from an instance's previous database into its current
 * one, oldest first.
 */
internal class DatabaseMigrationHandler(
    private val sdkInstance: SdkInstance,
    private val previousDbAdapter: DbAdapter,
    private val currentDbAdapter: DbAdapter
) {

    private val tag = MODULE_TAG + "DatabaseMigrationHandler"

    fun migrate() {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag migrate(): " }
            cursor = previousDbAdapter.query(
                TABLE_UNIVERSAL_LINK_CLICKS,
                QueryParams(UNIVERSAL_LINK_CLICKS_PROJECTION, sortOrder = "_id ASC")
            ) ?: return
            while (cursor.moveToNext()) {
                // toContentValues leaves the id out, so each copied click gets a new id from the
                // current table, in the same relative order as before.
                currentDbAdapter.insert(TABLE_UNIVERSAL_LINK_CLICKS, entityFromCursor(cursor).toContentValues())
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag migrate(): " }
        } finally {
            cursor?.close()
        }
    }
}
