package app.iptv.core.database

import android.content.Context
import com.zenvizo.xtreamproiptv.player.DemoApplication

/** The app's one settings store, reached as AppPrefs.settings from Java and AppPrefs.Settings from Kotlin. */
object AppPrefs {
    @JvmField
    val settings = Settings

    object Settings {
        private val prefs get() = DemoApplication.getApp().getSharedPreferences("settings", Context.MODE_PRIVATE)

        /** "xtream code api" or "xtream code m3u", as the login stored it. */
        fun getLoginType(): String? = prefs.getString("login_type", null)

        fun isRecordingDisabled(): Boolean = prefs.getBoolean("recording_disabled", false)

        /** The players' aspect ratio, an index into their list of resize modes. */
        fun getAspectRatioIndex(): Int = prefs.getInt("aspect_ratio_index", 0)

        fun setAspectRatioIndex(index: Int) = prefs.edit().putInt("aspect_ratio_index", index).apply()

        /** Whether the stream player offers the next title when one ends. */
        fun isAutoNext(): Boolean = prefs.getBoolean("auto_next", true)

        /** The local file last played, and its folder. */
        fun setCurrentFileId(id: String) = prefs.edit().putString("current_file_id", id).apply()

        fun setCurrentFileParentId(parentId: String?) = prefs.edit().putString("current_file_parent_id", parentId).apply()
    }
}
