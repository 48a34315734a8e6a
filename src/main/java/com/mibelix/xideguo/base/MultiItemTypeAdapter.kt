/*
 * Builds each row through registered delegates. getItemViewType returns the index of the first
 * delegate that accepts the item. onCreateViewHolder inflates that delegate's layout.
 * onBindViewHolder looks the delegate up again by position to fill the row. A single optional
 * listener gets the taps and long presses of every row.
 */
package com.mibelix.xideguo.base

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A list whose rows are drawn by ItemViewDelegates; the view type is the delegate's index.
 */
open class MultiItemTypeAdapter<T>(protected val context: Context, protected val datas: List<T>) :
        RecyclerView.Adapter<ViewHolder>() {

    private val delegates = ArrayList<ItemViewDelegate<T>>()
    private var onItemClickListener: OnItemClickListener? = null

    fun addItemViewDelegate(delegate: ItemViewDelegate<T>): MultiItemTypeAdapter<T> {
        delegates.add(delegate)
        return this
    }

    /**
     * Order settles overlaps: the earliest-added delegate that accepts an item wins.
     */
    override fun getItemViewType(position: Int) = delegates.indexOfFirst { it.isForViewType(datas[position], position) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder.createViewHolder(context, parent, delegates[viewType].getItemViewLayoutId())
        // The listener and adapterPosition are read at tap time, so a listener set after rows
        // exist still works and moved rows report their current position.
        holder.itemView.setOnClickListener { v ->
            onItemClickListener?.onItemClick(v, holder, holder.adapterPosition)
        }
        // With no listener the long press returns false, so it stays unhandled.
        holder.itemView.setOnLongClickListener { v ->
            onItemClickListener?.onItemLongClick(v, holder, holder.adapterPosition) ?: false
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        delegates[getItemViewType(position)].convert(holder, datas[position], position)
    }

    override fun getItemCount() = datas.size

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int)

        fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, position: Int): Boolean
    }
}
