package app.media.core.helpers.callbacks

/** Told which choice of a dialog's menu was taken (numbered from 1). */
interface MenuClickListener {
    fun onMenuOption(which: Int)
}
