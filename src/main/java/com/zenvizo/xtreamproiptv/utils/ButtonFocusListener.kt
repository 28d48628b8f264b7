package com.zenvizo.xtreamproiptv.utils

import android.content.Context
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import com.GOLD.R

/** Colours the button it is given while it holds the focus (TV remotes move focus between buttons). */
class ButtonFocusListener(private val button: Button, private val context: Context) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        val color = if (hasFocus) R.color.button_focused else R.color.button_normal
        button.setBackgroundColor(ContextCompat.getColor(context, color))
    }
}
