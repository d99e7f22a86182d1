/*
 * Defines the SQLite schema at version 1. transport_contexts holds each backend name, priority and
 * optional extras, and each events row references a context by its id. onUpgrade does nothing, and
 * DbFunction is a single-method mapping contract.
 */
package storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

interface DbFunction {
    fun apply(input: Any?): Any
}

/** The event store's schema: transport contexts (extras as Base64 text) and their events. */
class EventStore(context: Context, name: String?) : SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL REFERENCES transport_contexts(_id))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
