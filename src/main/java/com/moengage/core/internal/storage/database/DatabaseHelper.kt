package com.moengage.core.internal.storage.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.contract.TABLE_CREATE_STATEMENTS

/**
 * Raising this triggers onUpgrade, which does nothing, so any schema change needs code there.
 */
private const val DATABASE_VERSION = 1

/**
 * Opens (and on first use creates) the database of one SDK instance.
 */
internal class DatabaseHelper(context: Context, private val sdkInstance: SdkInstance) :
    SQLiteOpenHelper(context, "core_${sdkInstance.instanceMeta.instanceId}.db", null, DATABASE_VERSION) {

    private val tag = "Core_DatabaseHelper"

    override fun onCreate(db: SQLiteDatabase) {
        sdkInstance.logger.log { "$tag onCreate() : creating tables" }
        // IF NOT EXISTS lets these statements run against existing tables without error.
        TABLE_CREATE_STATEMENTS.forEach { db.execSQL(it) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only one schema version exists so far.
    }
}
