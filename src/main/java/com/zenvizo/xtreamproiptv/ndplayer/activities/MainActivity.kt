/*
 * Asks for storage read permission if needed, then walks shared storage, skipping hidden folders.
 * It keeps the files whose extension is a known video or audio type, sorted by path. Videos go to
 * VideoFileRepository and audio to AudioFileRepository. The list shows all the videos, then all
 * the audio, and tapping an entry opens FilePlayerActivity with that FileModel.
 */
package com.zenvizo.xtreamproiptv.ndplayer.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.media.core.helpers.utils.files.AudioFileRepository
import app.media.core.helpers.utils.files.VideoFileRepository
import com.GOLD.R
import com.google.android.exoplayer2.util.Util
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel
import com.zenvizo.xtreamproiptv.ndplayer.player.FilePlayerActivity
import java.io.File

/** Local media: lists the video and audio files in the device's shared storage; a tap plays one. */
class MainActivity : AppCompatActivity() {
    private val storage get() = Environment.getExternalStorageDirectory()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_media)
        // The call returns true when it has asked for permission. Listing then waits for
        // onRequestPermissionsResult; otherwise it runs at once.
        if (!Util.maybeRequestReadExternalStoragePermission(this, Uri.fromFile(storage))) {
            listFiles()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result means the request was cancelled. Then, as on denial, nothing is listed.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) listFiles()
    }

    private fun listFiles() {
        // onEnter rejects directories whose names start with a dot, so nothing below them is
        // visited; files are not filtered by name. Each FileModel uses the path as both id and
        // path, and the parent folder as parentId.
        val found = storage.walkTopDown().onEnter { !it.name.startsWith(".") }.filter { it.isFile }
            .mapNotNull { file -> typeOf(file)?.let { FileModel(file.path, file.name, file.path, it, file.parent) } }
            .sortedBy { it.path }.toList()
        VideoFileRepository.setFiles(found.filter { it.type == "type_video" })
        AudioFileRepository.setFiles(found.filter { it.type == "type_audio" })
        val files = VideoFileRepository.getFiles() + AudioFileRepository.getFiles()
        val list = findViewById<ListView>(R.id.file_list)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, files.map { it.name })
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, FilePlayerActivity::class.java).putExtra("model", files[position]))
        }
    }

    /**
     * Only the text after the last dot counts, lowercased. For example, "Clip.MP4" is a video,
     * "song.flac" is audio, and "notes.txt" gives null and is dropped.
     */
    private fun typeOf(file: File) = when (file.extension.lowercase()) {
        in VIDEO -> "type_video"
        in AUDIO -> "type_audio"
        else -> null
    }

    companion object {
        private val VIDEO = setOf("mp4", "mkv", "webm", "3gp", "avi", "mov", "ts")
        private val AUDIO = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac", "opus")
    }
}
