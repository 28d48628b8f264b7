package app.media.core.helpers.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import app.media.core.helpers.callbacks.MenuClickListener
import com.GOLD.R

object DialogUtils {
    /** Asks how to play a file that was left part-way: 1 start over, 2 resume, 3 back. */
    @JvmStatic
    fun showResumeDialog(activity: Activity, title: String, listener: MenuClickListener) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(R.array.resume_choices) { _, which -> listener.onMenuOption(which + 1) }
            .setCancelable(false)
            .show()
    }
}
