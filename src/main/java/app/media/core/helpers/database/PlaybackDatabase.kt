/*
 * Keeps one row per local media file id in playback.db, with the file's name, path and saved
 * playback position. Callers check hasFile, add a FileModel once, then read or update its position
 * by id. getPosition yields 0 for an unknown id. updatePosition changes nothing when the id has no
 * row.
 */
package app.media.core.helpers.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel

/** Where each local video was left, so that it can resume there. */
class PlaybackDatabase(context: Context) : SQLiteOpenHelper(context, "playback.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE files (id TEXT PRIMARY KEY, name TEXT, path TEXT, position INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun hasFile(id: String): Boolean =
        readableDatabase.rawQuery("SELECT 1 FROM files WHERE id = ?", arrayOf(id)).use { it.moveToFirst() }

    fun getPosition(id: String): Long =
        readableDatabase.rawQuery("SELECT position FROM files WHERE id = ?", arrayOf(id)).use {
            if (it.moveToFirst()) it.getLong(0) else 0
        }

    fun updatePosition(id: String, position: Long) {
        writableDatabase.update("files", ContentValues().apply { put("position", position) }, "id = ?", arrayOf(id))
    }

    fun addFile(file: FileModel?) {
        if (file == null) return
        // id is the primary key, so adding a file whose id is already stored fails. insert reports
        // that by returning -1 instead of throwing, and the stored row and its position stay
        // unchanged.
        writableDatabase.insert("files", null, ContentValues().apply {
            put("id", file.id)
            put("name", file.name)
            put("path", file.path)
            put("position", file.position)
        })
    }

    fun removeFile(id: String) {
        writableDatabase.delete("files", "id = ?", arrayOf(id))
    }
}
