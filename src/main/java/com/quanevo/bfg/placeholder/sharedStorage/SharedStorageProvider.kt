/*
 * Keeps key/value records with a text update stamp in an SQLite table and serves them through a
 * content provider. The companion's insertJob builds a row and sends it through the activity's
 * content resolver to CONTENT_STR, where insert replaces any row with the same key. query returns
 * every row whatever its arguments, and update and delete change nothing.
 */
package com.quanevo.bfg.placeholder.sharedStorage

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

/** Serves this app's records to itself and its sibling apps; an insert replaces the record with the same key. */
class SharedStorageProvider : ContentProvider() {
    /**
     * Set in onCreate, which runs before query or insert; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var m_dbHelper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        m_dbHelper = object : SQLiteOpenHelper(context, "shared_storage.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                // Because key is the primary key, replace in insert drops an older row with the
                // same key.
                db.execSQL("CREATE TABLE $TABLE (value TEXT, updated TEXT, key TEXT PRIMARY KEY)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // Projection, selection and sort arguments are ignored. Every row comes back with columns
        // in the order value, updated, key, and callers read them by index 0, 1, 2.
        return m_dbHelper.readableDatabase.query(TABLE, arrayOf("value", "updated", "key"),
            null, null, null, null, null)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // replace is INSERT OR REPLACE. Its row id, or -1 on failure, is discarded, and the given
        // uri is returned in every case.
        m_dbHelper.writableDatabase.replace(TABLE, null, values)
        return uri
    }

    override fun getType(uri: Uri): String? = null

    /**
     * Like delete below, it touches no row and reports 0 rows changed.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        private const val TABLE = "records"
        const val AUTHORITY = "com.quanevo.bfg.placeholder.SharedStorageProvider"
        val CONTENT_STR = fullContentPathFromAuthority(AUTHORITY)

        fun fullContentPathFromAuthority(authority: String) = "content://$authority"

        fun insertJob(key: String, value: String, ts: Long, activity: Activity) {
            val values = ContentValues()
            values.put("key", key)
            values.put("value", value)
            // The stamp is stored as decimal text in a TEXT column, so 1700000000 becomes
            // "1700000000".
            values.put("updated", ts.toString())
            activity.contentResolver.insert(Uri.parse(CONTENT_STR), values)
        }
    }
}
