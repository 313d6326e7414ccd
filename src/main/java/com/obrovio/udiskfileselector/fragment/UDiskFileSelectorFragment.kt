/*
 * Shows a full-screen dialog for browsing a mounted USB drive and picking files, then hands the
 * picks to a callback. Builder collects the title, the selection limit and the file and folder
 * regexes. onViewCreated gives the regexes to the view model, sets up the list, reads the mount
 * root and observes the view model's item list and selected count. Item taps either enter a folder
 * through the view model or toggle selection. A mount listener reloads the list on mount and
 * clears it when the shown root is ejected.
 */
package com.obrovio.udiskfileselector.fragment

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.obrovio.udiskfileselector.R
import com.obrovio.udiskfileselector.sdkApplication
import com.obrovio.udiskfileselector.adapter.FileAdapter
import com.obrovio.udiskfileselector.callback.ISelectorResultCallback
import com.obrovio.udiskfileselector.databinding.FragmentUDiskFileSelectorBinding
import com.obrovio.udiskfileselector.helper.ExternalMountHelper
import com.obrovio.udiskfileselector.viewmodel.UDiskFileSelectorViewModel
import java.io.File

/**
 * Only Builder.create passes a real builder, and the builder lives only in this instance, so a
 * recreated fragment has none of its settings.
 */
class UDiskFileSelectorFragment private constructor(private val mBuilder: Builder) :
    DialogFragment(), View.OnClickListener {

    /** The fragment manager recreates a shown dialog through this; onCreate then closes it. */
    constructor() : this(Builder(object : ISelectorResultCallback {
        override fun onResult(file: List<File>) {}
    }))

    private var mViewBinding: FragmentUDiskFileSelectorBinding? = null

    private val mViewModel: UDiskFileSelectorViewModel by viewModels()

    /**
     * Folders are opened through the view model, and files toggle their selection. With count 1,
     * picking a file clears the previous pick through lastSelectedPosition. With other counts,
     * picks accumulate until selectedCount reaches count. For example, with count 3 a fourth tap
     * calls onExceedCountLimit(3) and leaves that item unselected.
     */
    private val mAdapter = FileAdapter { adapter, position ->
        val fileItem = adapter.items.getOrNull(position) ?: return@FileAdapter
        if (fileItem.usbFile.isDirectory) {
            mViewModel.switchFolder(fileItem.usbFile)
        } else {
            if (fileItem.isSelected) {
                fileItem.isSelected = false
                // The payload lets the adapter redraw only the selection state instead of
                // rebinding the whole row.
                adapter.notifyItemChanged(position, "selected_status")
                mViewModel.selectedCount--
                mViewModel.lastSelectedPosition = -1
            } else {
                // With count 1, the deselect branch above resets lastSelectedPosition, so a later
                // pick never clears an item that is already off.
                if (mBuilder.count == 1) {
                    fileItem.isSelected = true
                    adapter.notifyItemChanged(position, "selected_status")
                    val lastSelectedPosition = mViewModel.lastSelectedPosition
                    if (lastSelectedPosition >= 0) {
                        val lastItem = adapter.items.getOrNull(lastSelectedPosition)
                        if (lastItem != null) {
                            lastItem.isSelected = false
                            adapter.notifyItemChanged(
                                lastSelectedPosition, "selected_status"
                            )
                        }
                    }
                    mViewModel.lastSelectedPosition = position
                    mViewModel.selectedCount = 1
                } else {
                    // Deselecting lowers selectedCount, which frees a slot again once the cap has
                    // been hit.
                    if (mViewModel.selectedCount == mBuilder.count) {
                        mBuilder.callback.onExceedCountLimit(mBuilder.count)
                    } else {
                        fileItem.isSelected = true
                        adapter.notifyItemChanged(position, "selected_status")
                        mViewModel.selectedCount++
                    }
                }
            }
        }
    }

    private val mMountStateListener = object : ExternalMountHelper.OnUDiskMountStateListener {
        override fun mounted(path: String) {
            // isRetry is reset so a fresh mount gets its own single delayed retry in readUsbFile.
            isRetry = true
            readUsbFile()
        }

        override fun eject(path: String) {
            // Only an eject of the root currently shown clears the list and resets the selection
            // counters.
            if (mViewModel.rootPath == path) {
                mViewModel.rootPath = ""
                mAdapter.items.clear()
                mAdapter.notifyDataSetChanged()
                mViewModel.selectedCount = 0
                mViewModel.lastSelectedPosition = -1

                // getRootFile returns null only when no mount paths remain, and the error is shown
                // only in that case.
                val rootFile = getRootFile()
                if (rootFile == null) {
                    mViewBinding?.let {
                        it.stateView.showError(getString(R.string.usb_flash_drive_not_detected))
                    }
                }
            }
        }
    }

    /**
     * Allows one 500 ms delayed re-read when the root reports a length of zero or less.
     */
    private var isRetry = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fullscreen Material theme. Together with the window settings in onActivityCreated, the
        // dialog covers the whole screen.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
        // A recreated dialog has lost its builder and callback, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Window features must be requested before the dialog content is set, so this runs before
        // the view is returned.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        mViewBinding = FragmentUDiskFileSelectorBinding.inflate(inflater, container, false)
        return mViewBinding!!.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The regexes are set before initFile, so the first refresh it triggers already filters
        // with them.
        mViewModel.setFileRegex(mBuilder.folderRegex, mBuilder.fileRegex)
        initView()
        initFile()
        addObserver()
    }

    private fun initView() {
        mViewBinding!!.apply {
            initToolbar(toolbarFragment)

            // The loading state stays visible until the item observer either hides it or shows the
            // empty message.
            stateView.showLoading(getColorPrimary())

            rvFiles.apply {
                layoutManager = LinearLayoutManager(this@UDiskFileSelectorFragment.context)
                adapter = mAdapter
            }
            val itemDecoration =
                DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            val drawable = ResourcesCompat.getDrawable(
                resources, R.drawable.bg_divider, requireActivity().theme
            )
            if (drawable != null) {
                itemDecoration.setDrawable(drawable)
            }
            rvFiles.addItemDecoration(itemDecoration)

            btReturn.setOnClickListener(this@UDiskFileSelectorFragment)
            btSure.setOnClickListener(this@UDiskFileSelectorFragment)
        }
    }

    private fun addObserver() {
        // Each emission replaces the whole adapter list, so selection flags live only on the items
        // of the current list.
        mViewModel.liveDataFileItem.observe(viewLifecycleOwner) { list ->
            mAdapter.items.apply {
                clear()
                addAll(list)
            }
            mAdapter.notifyDataSetChanged()
            if (list.isEmpty()) {
                mViewBinding?.stateView?.showEmpty(getString(R.string.file_is_empty))
            } else {
                mViewBinding?.stateView?.isVisible = false
            }
        }
        // While something is selected, the confirm button is tinted with the theme's primary color
        // and shows the count. Otherwise it uses the grey text color and the plain label.
        mViewModel.liveDataSelectedCount.observe(viewLifecycleOwner) { selectedCount ->
            mViewBinding?.btSure?.apply {
                if (selectedCount > 0) {
                    backgroundTintList = ColorStateList.valueOf(getColorPrimary())
                    text = getString(R.string.sure_with_count, selectedCount)
                } else {
                    backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(requireContext(), R.color.u_disk_text_2)
                    )
                    text = getString(R.string.sure)
                }
            }
        }
    }

    /** 获取挂载根路径 */
    private fun getRootFile(): File? {
        // Every mount path whose listing is non-empty is written to rootPath in turn, so the last
        // such path wins. For example, with A (3 entries) and B (5 entries), B becomes the root.
        // If every listing is empty or unreadable, rootPath keeps its previous value.
        val mountPaths = sdkApplication().externalMountHelper.getMountRootPaths()
        if (mountPaths.isEmpty()) {
            return null
        }
        mountPaths.forEach { path ->
            val list = File(path).list()
            val size = list?.size ?: 0
            if (size == 0) {
                return@forEach
            }
            Log.d(TAG, "getRootFile: $size $path")
            mViewModel.rootPath = path
        }
        return File(mViewModel.rootPath)
    }

    private fun initFile() {
        // The listener added here is removed in onDestroyView, so mount events after that cannot
        // reach the released binding.
        sdkApplication().externalMountHelper.addMountStateListener(mMountStateListener)
        readUsbFile()
    }

    /**
     * 读取usb文件列表
     */
    fun readUsbFile() {
        val rootFile = getRootFile()
        if (rootFile == null) {
            // When no drive is mounted, onOpenUsb decides whether to keep waiting with a spinner
            // (true) or show the not-detected error (false).
            if (mBuilder.callback.onOpenUsb()) {
                mViewBinding?.stateView?.showLoading(getColorPrimary())
            } else {
                mViewBinding?.stateView?.showError(getString(R.string.usb_flash_drive_not_detected))
            }
        } else {
            mViewBinding?.stateView?.showLoading(getColorPrimary())
            // The delayed call clears isRetry before re-reading, so the second pass always
            // refreshes even if the length is still zero or less. This caps the retries at one per
            // mount.
            if (rootFile.length() <= 0 && isRetry) {
                mViewBinding?.stateView?.postDelayed({
                    isRetry = false
                    readUsbFile()
                }, 500)
            } else {
                mViewModel.refreshItemByUsbFile(rootFile)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is released here, and callbacks that may still fire use safe calls on
        // mViewBinding.
        mViewBinding = null
        sdkApplication().externalMountHelper.removeMountStateListener(mMountStateListener)
    }

    private fun initToolbar(toolbar: TextView) {
        toolbar.text = mBuilder.title
        mViewBinding?.ivArrowRight?.setOnClickListener {
            // The arrow first moves up one folder. Only at the top level does it dismiss, and only
            // if the callback allows it.
            if (!mViewModel.previousFolder()) {
                if (mBuilder.callback.canDismiss()) {
                    dismiss()
                }
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btReturn -> {
                // At the top level, btReturn does not dismiss. It only reports onNoPreviousLevel
                // to the callback.
                if (!mViewModel.previousFolder()) {
                    mBuilder.callback.onNoPreviousLevel()
                }
            }
            R.id.btSure -> {
                if (mViewModel.selectedCount == 0) {
                    return
                }
                // Picks are gathered from the adapter's current items only.
                val list = mAdapter.items.filter { it.isSelected }
                mBuilder.callback.onResult(list.map { it.usbFile })
                // onResult runs before dismissal, and the callback can keep the dialog open by
                // returning false from canDismiss.
                if (mBuilder.callback.canDismiss()) {
                    dismiss()
                }
            }
        }
    }

    private fun getColorPrimary(): Int {
        val outValue = TypedValue()
        // The resolved data is used directly as a color int, which holds when colorPrimary is
        // defined as a color value in the activity theme.
        requireActivity().theme.resolveAttribute(android.R.attr.colorPrimary, outValue, true)
        return outValue.data
    }

    class Builder(callback: ISelectorResultCallback) {
        internal var callback = callback
        internal var title = ""
        /**
         * A count of 1 selects the single-choice branch in the item click handler. Any other value
         * is compared against selectedCount as a cap.
         */
        internal var count = 1
        /**
         * Both default patterns only accept names whose first character is not a dot.
         */
        internal var fileRegex = "[^\\.].*"
        internal var folderRegex = "[^\\.].*"

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setCount(count: Int): Builder {
            this.count = count
            return this
        }

        fun setFileRegex(fileRegex: String): Builder {
            this.fileRegex = fileRegex
            return this
        }

        fun setFolderRegex(folderRegex: String): Builder {
            this.folderRegex = folderRegex
            return this
        }

        fun create(): UDiskFileSelectorFragment {
            return UDiskFileSelectorFragment(this)
        }
    }

    companion object {
        private const val TAG = "UDiskFileSelector"

        /**
         * Matches names that do not start with a dot and end in .jpg, .png or .jpeg. The match is
         * case-sensitive, so upper-case extensions are not matched.
         */
        const val REGEX_IMAGE_FILE = "[^\\.].*\\.(jpg|png|jpeg)$"
        /**
         * Matches only names ending in the lower-case .xls extension.
         */
        const val REGEX_EXCEl_FILE = "[^\\.].*\\.xls$"

    }
}
