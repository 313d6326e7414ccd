/*
 * Wraps a file with a selection flag and lazily picks how it is shown: a folder icon for
 * directories, a 60 by 60 thumbnail for jpg, jpeg or png files, an xls icon, or an unknown-file
 * icon. Both getters call initFileIcon only while their cached values are unset.
 */
package com.obrovio.udiskfileselector.bean

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import com.obrovio.udiskfileselector.R
import java.io.File

data class FileItem(val usbFile: File, var isSelected: Boolean = false) {

    private var _fileIcon = 0
    /**
     * Computed on first read, with 0 meaning not yet set. For image files that decode only the
     * bitmap is set, so this stays 0 and initFileIcon runs again on each read.
     */
    val fileIcon: Int
        get() {
            if (_fileIcon == 0) {
                initFileIcon()
            }
            return _fileIcon
        }

    private var _imageBitmap: Bitmap? = null
    val imageBitmap: Bitmap?
        get() {
            // Once an icon resource is set, this getter skips decoding, so directories and
            // non-image files never trigger a bitmap decode here.
            if (_imageBitmap == null && _fileIcon == 0) {
                initFileIcon()
            }
            return _imageBitmap
        }

    private fun initFileIcon() {
        if (usbFile.isDirectory) {
            _fileIcon = R.drawable.ic_file_new
        } else {
            val lowerName = usbFile.name.lowercase()
            // Names are lowercased first, so extensions match in any case, and the first character
            // must not be a dot, so the name ".png" alone fails while "a.png" matches.
            val reg = "[^\\.].*\\.(jpg|png|jpeg)$".toRegex()
            val regXls = "[^\\.].*\\.xls$".toRegex()
            if (reg.matches(lowerName)) {
                _imageBitmap = ThumbnailUtils.extractThumbnail(
                    BitmapFactory.decodeFile(usbFile.absolutePath),
                    60,
                    60
                )
                if (_imageBitmap == null) {
                    _fileIcon = R.drawable.ic_unknown_file
                }
            } else if (regXls.matches(lowerName)) {
                _fileIcon = R.drawable.ic_xls
            } else {
                _fileIcon = R.drawable.ic_unknown_file
            }
        }
    }
}
