package app.media.core.helpers.utils.files

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel

/** The files of one kind that MainActivity found on the device; the player walks them as its playlist. */
open class FileRepository {
    private var files: List<FileModel> = emptyList()

    fun getFiles(): List<FileModel> = files

    fun setFiles(files: List<FileModel>) {
        this.files = files
    }
}

object VideoFileRepository : FileRepository() {
    @JvmStatic
    fun getInstance() = this
}

object AudioFileRepository : FileRepository() {
    @JvmStatic
    fun getInstance() = this
}
