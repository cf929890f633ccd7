/*
 * Stand-in for Android's calendar provider (CalendarContract, authority "com.android.calendar"),
 * which the Robolectric host does not have. A plain ContentProvider that stores calendars, events
 * and reminders for real in an in-memory SQLite database and answers the calls that
 * util/CalendarService.kt makes: query/insert/update on calendars and events (whole table or one
 * row by id, with SQL selections such as "description LIKE ? AND deleted = 0") and inserts of
 * reminders. Deleting an event only flags it DELETED, as the device provider does for apps.
 *
 * Register it where the app runs on the host:
 *   Robolectric.setupContentProvider(CalendarStandInProvider::class.java, CalendarContract.AUTHORITY)
 */
package de.melbetor.festivalapp.stubs.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract.AUTHORITY
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders

class CalendarStandInProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        tables.forEachIndexed { i, (path, _) ->
            addURI(AUTHORITY, path, i * 2)
            addURI(AUTHORITY, "$path/#", i * 2 + 1)
        }
    }

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE Calendars (${Calendars._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Calendars.NAME} TEXT, ${Calendars.CALENDAR_DISPLAY_NAME} TEXT, " +
                "${Calendars.ACCOUNT_NAME} TEXT, ${Calendars.ACCOUNT_TYPE} TEXT, " +
                "${Calendars.IS_PRIMARY} INTEGER NOT NULL DEFAULT 0, ${Calendars.VISIBLE} INTEGER NOT NULL DEFAULT 1)",
        )
        db.execSQL(
            "CREATE TABLE Events (${Events._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Events.CALENDAR_ID} INTEGER NOT NULL REFERENCES Calendars(${Calendars._ID}), " +
                "${Events.TITLE} TEXT, ${Events.EVENT_LOCATION} TEXT, ${Events.DESCRIPTION} TEXT, " +
                "${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, ${Events.EVENT_TIMEZONE} TEXT, " +
                "${Events.ALL_DAY} INTEGER NOT NULL DEFAULT 0, ${Events.DELETED} INTEGER NOT NULL DEFAULT 0)",
        )
        db.execSQL(
            "CREATE TABLE Reminders (${Reminders._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Reminders.EVENT_ID} INTEGER NOT NULL REFERENCES Events(${Events._ID}), " +
                "${Reminders.MINUTES} INTEGER, ${Reminders.METHOD} INTEGER)",
        )
        return true
    }

    /** Table and optional row id for [uri]; unknown URIs are refused. */
    private fun target(uri: Uri): Pair<String, Long?> {
        val code = matcher.match(uri)
        require(code >= 0) { "Unknown calendar URI: $uri" }
        return tables[code / 2].second to (if (code % 2 == 1) ContentUris.parseId(uri) else null)
    }

    /** Adds "_id = ?" to the caller's selection when the URI names one row. */
    private fun where(id: Long?, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        if (id == null) return selection to args
        val sel = if (selection.isNullOrBlank()) "_id = ?" else "_id = ? AND ($selection)"
        return sel to (arrayOf(id.toString()) + (args ?: emptyArray()))
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val (table, id) = target(uri)
        val (sel, args) = where(id, selection, selectionArgs)
        return db.query(table, projection, sel, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (table, _) = target(uri)
        val rowId = db.insertOrThrow(table, null, values ?: ContentValues())
        return ContentUris.withAppendedId(uri, rowId)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, id) = target(uri)
        val (sel, args) = where(id, selection, selectionArgs)
        return db.update(table, values, sel, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, id) = target(uri)
        val (sel, args) = where(id, selection, selectionArgs)
        if (table != "Events") return db.delete(table, sel, args)
        return db.update(table, ContentValues().apply { put(Events.DELETED, 1) }, sel, args)
    }

    override fun getType(uri: Uri): String? = null

    private companion object {
        /** URI path to table. */
        val tables = listOf("calendars" to "Calendars", "events" to "Events", "reminders" to "Reminders")
    }
}
