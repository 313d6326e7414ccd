/*
 * Holds the state of a folder browser: it lists one folder through a folder regex and a file
 * regex, sorts folders before files, and publishes the items and the selection count through
 * LiveData. switchFolder lists a folder and then records it as current, and previousFolder climbs
 * to its parent until the current folder's path equals rootPath. Call setFileRegex before listing
 * so that the filters match the intended names.
 */
package com.obrovio.udiskfileselector.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obrovio.udiskfileselector.bean.FileItem
import java.io.File
import java.io.FileFilter

class UDiskFileSelectorViewModel : ViewModel() {

    private var mCurrentFolder: File? = null

    val liveDataFileItem = MutableLiveData<List<FileItem>>()
    val liveDataSelectedCount = MutableLiveData<Int>()

    private var folderRegex:String = ""
    private var fileRegex:String = ""
    var rootPath = ""
    var selectedCount = 0
        set(value) {
            liveDataSelectedCount.value = value
            field = value
        }

    /**
     * -1 means no item is selected.
     */
    var lastSelectedPosition = -1


    // Folders first, then case-insensitive by name
    private val fileSortedComparator =
        Comparator<File> { file, file1 ->
            if (file.isDirectory && !file1.isDirectory) {
                return@Comparator -1
            } else if (!file.isDirectory && file1.isDirectory) {
                return@Comparator 1
            } else {
                val name = file.name
                val name1 = file1.name
                name.compareTo(other = name1, ignoreCase = true)
            }
        }

    fun setFileRegex(folderRegex:String,fileRegex: String){
        this.folderRegex = folderRegex
        this.fileRegex = fileRegex
    }

    fun refreshItemByUsbFile(folder: File) {

        println("文件数量 ----- "+folder.length())
        val files = folder.listFiles(FileFilter {

            if (it.isDirectory) {
                folderRegex.toRegex(RegexOption.IGNORE_CASE).matches(it.name)
            } else {
                // Images larger than 500 KB are skipped
                if (fileRegex == "[^\\.].*\\.(jpg|png|jpeg)$" && it.length()>500*1024) return@FileFilter false

                fileRegex.toRegex(RegexOption.IGNORE_CASE).matches(it.name)
            }
        })

        // listFiles returns null if the folder can't be read, and the list then becomes empty; the
        // count and last position are reset in either case.
        files
            ?.sortedWith(fileSortedComparator)
            ?.map { file ->
                FileItem(usbFile = file, isSelected = false)
            }.let {
                selectedCount = 0
                lastSelectedPosition = -1


                liveDataFileItem.value =
                    it ?: ArrayList()


            }
    }


    fun switchFolder(folder: File) {
        refreshItemByUsbFile(folder)
        // Set after listing, so previousFolder climbs from the folder that was just shown.
        mCurrentFolder = folder
    }

    fun previousFolder(): Boolean {
        mCurrentFolder?.let { file ->
            if (file.absolutePath != rootPath) {
                file.parentFile?.let {
                    switchFolder(it)
                    return true
                }
            }
            return false
        }

        return false
    }
}
