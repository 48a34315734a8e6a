/*
 * Row holder for MultiItemTypeAdapter; createViewHolder inflates with the parent for layout params
 * but leaves attaching to RecyclerView, and keeps the context.
 */
package com.mibelix.xideguo.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        fun createViewHolder(context: Context, parent: ViewGroup, layoutId: Int): ViewHolder =
                ViewHolder(context, LayoutInflater.from(context).inflate(layoutId, parent, false))
    }
}
