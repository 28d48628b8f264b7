/*
 * Stores resume positions in two tables: recent_streams, keyed by url, and recent_episodes, keyed
 * by episode id. Both go through one private query helper and one update helper. saveRecent and
 * saveEpisode add or replace a row, while the position setters only update rows that already
 * exist, so a title must be saved as recent before its position can change.
 */
package iptv.app.core.data

import android.content.ContentValues
import android.content.Context
import app.iptv.core.database.DatabaseHelper
import com.zenvizo.xtreamproiptv.models.EpisodeSeasonModel
import com.zenvizo.xtreamproiptv.models.StreamDataModel

/** Recently watched streams (by url) and episodes (by id), with where each was left, in the app's database. */
class WatchHistoryStore(context: Context) {
    private val helper = DatabaseHelper(context)

    /**
     * A null key is bound as an empty string, which matches the rows that saveRecent and
     * saveEpisode store for a missing url or id.
     */
    private fun position(table: String, key: String, value: String?): Long? =
        helper.readableDatabase.rawQuery("SELECT position FROM $table WHERE $key = ?", arrayOf(value ?: "")).use {
            // Gives the first matching row's position, or null when there is none; use closes the
            // cursor.
            if (it.moveToFirst()) it.getLong(0) else null
        }

    private fun setPosition(table: String, key: String, value: String?, position: Long) {
        helper.writableDatabase.update(table, ContentValues().apply { put("position", position) }, "$key = ?", arrayOf(value ?: ""))
    }

    fun hasSavedPosition(url: String?) = position("recent_streams", "url", url) != null

    /**
     * Gives 0 both when no row exists and when the stored position is 0; hasSavedPosition tells
     * these apart.
     */
    fun getSavedPosition(url: String?) = position("recent_streams", "url", url) ?: 0L

    fun savePosition(url: String?, position: Long) = setPosition("recent_streams", "url", url, position)

    /** Adds the stream to the recents of this type, at its last position. */
    fun saveRecent(stream: StreamDataModel, type: String) {
        // With CONFLICT_REPLACE, if the new row clashes on a unique key of the table, the old row
        // is deleted and this one is inserted.
        helper.writableDatabase.insertWithOnConflict("recent_streams", null, ContentValues().apply {
            put("url", stream.url ?: "")
            put("stream_id", stream.streamId)
            put("title", stream.title)
            put("type", type)
            // lastPosition is a string: "12500" becomes 12500, while null or a non-number becomes
            // 0.
            put("position", stream.lastPosition?.toLongOrNull() ?: 0L)
        }, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun removeRecent(url: String?) {
        helper.writableDatabase.delete("recent_streams", "url = ?", arrayOf(url ?: ""))
    }

    fun hasEpisodeSavedPosition(id: String?) = position("recent_episodes", "episode_id", id) != null

    fun getEpisodeSavedPosition(id: String?) = position("recent_episodes", "episode_id", id) ?: 0L

    fun saveEpisodePosition(id: String?, position: Long) = setPosition("recent_episodes", "episode_id", id, position)

    /** Adds the episode to the recents, at its last position. */
    fun saveEpisode(episode: EpisodeSeasonModel) {
        helper.writableDatabase.insertWithOnConflict("recent_episodes", null, ContentValues().apply {
            put("episode_id", episode.id ?: "")
            put("title", episode.title)
            put("position", episode.lastPosition)
        }, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun removeRecentEpisode(id: String?) {
        helper.writableDatabase.delete("recent_episodes", "episode_id = ?", arrayOf(id ?: ""))
    }
}
