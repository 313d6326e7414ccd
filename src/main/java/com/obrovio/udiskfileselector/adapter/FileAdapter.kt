/*
 * Binds FileItem rows into a RecyclerView list, showing an arrow for directories and a radio
 * button for files. The adapter itself is the click listener for every row: each row keeps its
 * position in the root view's tag, and onClick passes that position to the callback given in the
 * constructor. A partial rebind with the selected-status payload refreshes only the radio button's
 * checked state.
 */
package com.obrovio.udiskfileselector.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obrovio.udiskfileselector.bean.FileItem
import com.obrovio.udiskfileselector.databinding.ItemFileBinding

class FileAdapter(private val itemClickListener: (adapter: FileAdapter, position: Int) -> Unit) :
    RecyclerView.Adapter<FileAdapter.ViewHolder>(), View.OnClickListener {

    companion object {
        const val PAY_LOAD_SELECTED_STATUS = "selected_status"
    }

    var items: MutableList<FileItem> = mutableListOf()

    class ViewHolder(val viewBinding: ItemFileBinding) : RecyclerView.ViewHolder(viewBinding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemFileBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the first payload is checked, and any other payload list, including an empty one,
        // falls back to a full bind.
        if (payloads.getOrNull(0) == PAY_LOAD_SELECTED_STATUS) {
            holder.viewBinding.radioButton.isChecked = items[position].isSelected
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        items[position].apply {
            if (usbFile.isDirectory) {
                holder.viewBinding.ivArrowRight.visibility = View.VISIBLE
                holder.viewBinding.radioButton.visibility = View.INVISIBLE
            } else {
                holder.viewBinding.ivArrowRight.visibility = View.INVISIBLE
                holder.viewBinding.radioButton.visibility = View.VISIBLE
            }
            holder.viewBinding.tvFileName.text = usbFile.name
            // The decoded thumbnail takes priority, and the drawable resource is used only when
            // imageBitmap is null.
            imageBitmap?.let {
                holder.viewBinding.ivIcon.setImageBitmap(it)
            } ?: holder.viewBinding.ivIcon.setImageResource(fileIcon)

            holder.viewBinding.radioButton.isChecked = isSelected

            // onClick reads this tag back, so it holds the position as of the last full bind of
            // this row.
            holder.viewBinding.root.tag = position
            holder.viewBinding.root.setOnClickListener(this@FileAdapter)
        }
    }

    override fun getItemCount() = items.size

    override fun onClick(v: View?) {
        val pos = v?.tag ?: return
        if (pos is Int) {
            itemClickListener.invoke(this@FileAdapter, pos)
        }
    }
}
