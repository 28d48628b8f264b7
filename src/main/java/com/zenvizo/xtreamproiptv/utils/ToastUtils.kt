package com.zenvizo.xtreamproiptv.utils

import android.widget.Toast
import com.zenvizo.xtreamproiptv.player.DemoApplication

/** The app's one way to show a short message. */
object ToastUtils {
    fun show(message: String) = Toast.makeText(DemoApplication.getApp(), message, Toast.LENGTH_SHORT).show()
}
