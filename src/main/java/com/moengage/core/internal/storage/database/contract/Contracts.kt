/*
 * Defines the schema of an instance's database. DatabaseHelper.onCreate runs the CREATE TABLE IF
 * NOT EXISTS statements in list order, and there is one projection array per table. Every table
 * has an autoincrement _id primary key; times and flags are INTEGER, and the other values are
 * TEXT. A new column has to go into both its statement and its projection, at the same position.
 */
package com.moengage.core.internal.storage.database.contract

/*
 * The tables of an instance's database. Each projection lists the columns in table order, so a
 * cursor from it can be read by position.
 */

internal val CUSTOM_DEVICE_ATTRIBUTES_PROJECTION =
    arrayOf("_id", "name", "value", "sync_status", "tracked_time")

/**
 * crash_id sits at index 3, and positional readers depend on that order.
 */
internal val CRASH_DATA_PROJECTION = arrayOf("_id", "trace", "crash_time", "crash_id")

internal val SYNCED_CRASHES_PROJECTION = arrayOf("_id", "trace", "synced_time")

/**
 * A cursor from this projection reads time at index 1 and details at index 2.
 */
internal val DATAPOINTS_PROJECTION = arrayOf("_id", "time", "details")

internal val BATCH_DATA_PROJECTION = arrayOf("_id", "batch_data")

/** Read by position in the cards module's MarshallingHelper. */
internal val CARDS_PROJECTION = arrayOf(
    "_id", "card_id", "category", "campaign_state", "visibility_status", "last_updated_time",
    "campaign_payload", "is_pinned", "deletion_time", "is_new_card", "is_deleted", "priority"
)

/**
 * For example, click_timestamp is read at index 2 and meta at index 4.
 */
internal val UNIVERSAL_LINK_CLICKS_PROJECTION =
    arrayOf("_id", "campaign_info", "click_timestamp", "debug_meta", "meta")

/**
 * DATABASE_VERSION is 1 and onUpgrade is empty, so these statements run only when the database
 * file is first created. IF NOT EXISTS skips any table that is already there.
 */
internal val TABLE_CREATE_STATEMENTS = listOf(
    "CREATE TABLE IF NOT EXISTS CUSTOM_DEVICE_ATTRIBUTES (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "name TEXT, value TEXT, sync_status INTEGER DEFAULT 0, tracked_time INTEGER)",
    "CREATE TABLE IF NOT EXISTS CRASH_DATA (_id INTEGER PRIMARY KEY AUTOINCREMENT, trace TEXT, " +
        "crash_time INTEGER, crash_id INTEGER)",
    "CREATE TABLE IF NOT EXISTS SYNCED_CRASHES (_id INTEGER PRIMARY KEY AUTOINCREMENT, trace TEXT, " +
        "synced_time INTEGER)",
    "CREATE TABLE IF NOT EXISTS DATAPOINTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, " +
        "details TEXT)",
    "CREATE TABLE IF NOT EXISTS BATCH_DATA (_id INTEGER PRIMARY KEY AUTOINCREMENT, batch_data TEXT)",
    "CREATE TABLE IF NOT EXISTS CARDS (_id INTEGER PRIMARY KEY AUTOINCREMENT, card_id TEXT, " +
        "category TEXT, campaign_state TEXT, visibility_status TEXT, last_updated_time INTEGER, " +
        "campaign_payload TEXT, is_pinned INTEGER, deletion_time INTEGER, is_new_card INTEGER, " +
        "is_deleted INTEGER, priority INTEGER)",
    "CREATE TABLE IF NOT EXISTS UNIVERSAL_LINK_CLICKS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "campaign_info TEXT, click_timestamp INTEGER, debug_meta TEXT, meta TEXT)"
)
