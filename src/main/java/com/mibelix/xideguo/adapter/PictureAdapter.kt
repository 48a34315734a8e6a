/*
 * Shows the chosen images in a RecyclerView, with a trailing add tile while fewer than selectMax
 * are chosen. setList assigns the caller's list directly, so removals made here change that same
 * list. The adapter does no picking of its own: the add tile, a tap on an image and a delete each
 * call back through optional listeners, and clicks are ignored when no listener is set.
 */
package com.mibelix.xideguo.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.entity.LocalMedia
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.ImageLoadUtil
import com.mibelix.xideguo.base.ViewHolder
import kotlinx.android.synthetic.main.item_picture.view.*

/**
 * @remark 图片适配器
 *
 */

class PictureAdapter(private var context: Context, private var selectMax: Int) :
    RecyclerView.Adapter<ViewHolder>() {
    // Both view types inflate the same item_picture layout; the type only decides how
    // onBindViewHolder fills it.
    private val typeCamera: Int = 1
    private val typePicture: Int = typeCamera + 1
    private var list: ArrayList<LocalMedia> = ArrayList()
    private var itemClickListener: OnItemClickListener? = null
    private var onAddPicClickListener: OnAddPicClickListener? = null
    private var onDeletePicClickListener: OnDeletePicClickListener? = null

    fun setList(list: ArrayList<LocalMedia>) {
        this.list = list
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    fun setOnAddPicClickListener(listener: OnAddPicClickListener) {
        onAddPicClickListener = listener
    }

    fun setOnDeletePicClickListener(listener: OnDeletePicClickListener) {
        onDeletePicClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder.createViewHolder(context, parent, R.layout.item_picture)
    }

    override fun getItemCount(): Int {
        // With selectMax 9 and 3 images there are 4 items and index 3 is the add tile; with 9
        // images there are 9 items and no add tile.
        return if (list.size < selectMax) {
            list.size + 1
        } else {
            list.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (isShowAddItem(position)) {
            typeCamera
        } else {
            typePicture
        }
    }

    /**
     * 最后一项是+号
     */
    private fun isShowAddItem(position: Int): Boolean {
        // This position only exists while list.size is below selectMax, because only then does
        // getItemCount add the extra slot.
        return position == list.size
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view: View = holder.itemView
        if (getItemViewType(position) == typeCamera) {
            view.ivPicture.setBackgroundResource(R.drawable.picture_add)
            view.ivPicture.setOnClickListener {
                onAddPicClickListener?.onAddPicClick()
            }
            // INVISIBLE keeps the space of the delete icon. Both branches set its visibility, so a
            // recycled holder never shows a stale state.
            view.ivDelete.visibility = View.INVISIBLE
        } else {
            //加载图片
            ImageLoadUtil.display(view.context, list[position].compressPath, view.ivPicture)
            view.ivPicture.setOnClickListener {
                // Reads the position at click time rather than the bound position, since earlier
                // deletions move items.
                itemClickListener?.onItemClick(holder.adapterPosition)
            }
            view.ivDelete.visibility = View.VISIBLE
            view.ivDelete.setOnClickListener {
                //根据position移除数据
                val adapterPosition: Int = holder.adapterPosition
                // NO_POSITION means the holder is no longer tied to an item, so nothing is
                // removed.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    list.removeAt(adapterPosition)
                    notifyItemRemoved(adapterPosition)
                    // Rebinds everything from the removed slot onward, so the shifted items and
                    // the add tile get fresh positions.
                    notifyItemRangeChanged(adapterPosition, list.size)
                }

                // Called even when nothing was removed, so the caller can refresh its count after
                // a tap.
                onDeletePicClickListener?.onDeletePicClick()

            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    interface OnAddPicClickListener {
        fun onAddPicClick()
    }

    interface OnDeletePicClickListener {
        fun onDeletePicClick()
    }


}
