/*
 * Describes one local media file and can be parcelled to pass between activities. The playback
 * position is not a constructor argument, so CREATOR sets it after building the object, reading it
 * last just as writeToParcel writes it last. id and name must not be null when read back; the !!
 * asserts that.
 */
package com.zenvizo.xtreamproiptv.ndplayer.models

import android.os.Parcel
import android.os.Parcelable
import java.io.File

/** A media file on the device: its id is its path, its type "type_video" or "type_audio". */
class FileModel(val id: String, val name: String, val path: String?, val type: String?, val parentId: String?) : Parcelable {
    var position: Long = 0

    /**
     * Builds a new File from path on each read, and is null when path is null.
     */
    val file: File? get() = path?.let { File(it) }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
        out.writeString(path)
        out.writeString(type)
        out.writeString(parentId)
        out.writeLong(position)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FileModel> {
        override fun createFromParcel(source: Parcel) =
            FileModel(source.readString()!!, source.readString()!!, source.readString(), source.readString(), source.readString())
                .apply { position = source.readLong() }

        override fun newArray(size: Int) = arrayOfNulls<FileModel>(size)
    }
}
