package com.dravitia.cuze

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.google.gson.JsonParser

/**
 * Stand-in for the other app's content providers (authorities com.dravitia.cuze.provider with
 * user_table and com.dravitia.cuze.provider.games with games_table), which can't be had here.
 * It keeps each table's rows in memory: a query returns what was inserted or written.
 */
class CuzeProvider : ContentProvider() {
    private val tables = mutableMapOf<String, MutableList<Map<String, Any?>>>()

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        val columns = if (uri.lastPathSegment == GAMES_TABLE) GAME_COLUMNS else USER_COLUMNS
        return MatrixCursor(columns).apply {
            tables[uri.lastPathSegment].orEmpty().forEach { row -> addRow(columns.map { row[it] }) }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = values?.keySet()?.associateWith { values.get(it) }.orEmpty()
        tables.getOrPut(uri.lastPathSegment!!) { mutableListOf() }.add(row)
        return uri
    }

    /** Replaces the stored games by the JSON array under GAMES_JSON; a missing key is null. */
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        val games = JsonParser.parseString(values!!.getAsString("GAMES_JSON")).asJsonArray
        tables[uri.lastPathSegment!!] = games.map { it.asJsonObject }.map { game ->
            mapOf(
                "bundle" to game["bundle"]?.asString,
                "lastPlayed" to game["lastPlayed"]?.asLong,
                "onFire" to if (game["onFire"]?.asBoolean == true) 1 else 0,
                "highestDueDate" to game["highestDueDate"]?.asLong,
                "interstitials" to game["interstitials"]?.toString()
            )
        }.toMutableList()
        return games.size()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    companion object {
        const val GAMES_TABLE = "games_table"
        val USER_COLUMNS = arrayOf("userId", "refCode")
        val GAME_COLUMNS = arrayOf("bundle", "lastPlayed", "onFire", "highestDueDate", "interstitials")
    }
}
