/*
 * Runs insert, query, update and delete against one instance's database. Each call opens the
 * readable or writable database when it runs and catches every Throwable into a logged error. A
 * null where clause applies the operation to all rows, and callers must close any cursor they get
 * back.
 */
package com.moengage.core.internal.storage.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause

/**
 * Table operations on an instance's database. Failures are logged and reported as -1 (or a null
 * cursor), never thrown.
 */
internal class DbAdapter(context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "Core_DbAdapter"
    /**
     * The database is opened by the first operation. DatabaseHelper creates the tables then if the
     * file is new.
     */
    private val databaseHelper = DatabaseHelper(context, sdkInstance)

    fun insert(tableName: String, contentValues: ContentValues): Long {
        return try {
            // Returns the new row id. SQLite's insert also returns -1 on a constraint error
            // without throwing, so -1 has two possible causes.
            databaseHelper.writableDatabase.insert(tableName, null, contentValues)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag insert() : $tableName" }
            -1
        }
    }

    /**
     * A limit of -1 means no LIMIT clause; any other value, such as 10, is passed as the string
     * "10". No GROUP BY or HAVING is applied.
     */
    fun query(tableName: String, queryParams: QueryParams): Cursor? {
        return try {
            databaseHelper.readableDatabase.query(
                tableName,
                queryParams.projection,
                queryParams.whereClause?.clause,
                queryParams.whereClause?.arguments,
                null,
                null,
                queryParams.sortOrder,
                if (queryParams.limit != -1) queryParams.limit.toString() else null
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag query() : $tableName" }
            null
        }
    }

    fun update(tableName: String, contentValues: ContentValues, whereClause: WhereClause?): Int {
        return try {
            // Returns the number of rows changed, which is 0 when none match.
            databaseHelper.writableDatabase.update(
                tableName, contentValues, whereClause?.clause, whereClause?.arguments
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag update() : $tableName" }
            -1
        }
    }

    fun delete(tableName: String, whereClause: WhereClause?): Int {
        return try {
            databaseHelper.writableDatabase.delete(tableName, whereClause?.clause, whereClause?.arguments)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag delete() : $tableName" }
            -1
        }
    }

    /**
     * Passing a null where clause deletes every row in the table.
     */
    fun deleteAll(tableName: String): Int = delete(tableName, null)
}
