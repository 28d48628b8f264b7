package com.zenvizo.xtreamproiptv.utils

import android.content.Context
import android.view.animation.Animation
import com.GOLD.R

object AnimationUtils {
    /** A short sideways shake for a field that holds an error. */
    fun getErrorAnimation(context: Context): Animation =
        android.view.animation.AnimationUtils.loadAnimation(context, R.anim.shake)
}
