package com.dravitia.androidplugin

import android.database.Cursor
import com.dravitia.androidplugin.ContentProviderHelper.toBoolean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * One entry of the games table. Gson serializes it by these property names, which are also the
 * table's column names.
 */
data class GameData(
    val bundle: String,
    val lastPlayed: Long?,
    val onFire: Boolean,
    val highestDueDate: Long?,
    val interstitials: List<Long>?
) {
    companion object {
        /**
         * Reads the cursor's current row of the games table; interstitials are stored as JSON text.
         */
        fun fromCursor(cursor: Cursor): GameData {
            fun long(column: String): Long? {
                val index = cursor.getColumnIndexOrThrow(column)
                return if (cursor.isNull(index)) null else cursor.getLong(index)
            }

            val interstitialsJson = cursor.getString(cursor.getColumnIndexOrThrow("interstitials"))
            val listType = object : TypeToken<List<Long>>() {}.type
            return GameData(
                bundle = cursor.getString(cursor.getColumnIndexOrThrow("bundle")),
                lastPlayed = long("lastPlayed"),
                onFire = cursor.getInt(cursor.getColumnIndexOrThrow("onFire")).toBoolean(),
                highestDueDate = long("highestDueDate"),
                interstitials = interstitialsJson?.let { Gson().fromJson<List<Long>>(it, listType) }
            )
        }
    }
}
