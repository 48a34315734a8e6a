/*
 * Registers one delegate that accepts every item and uses layoutId, so every row gets view type 0
 * and is filled by the subclass's convert.
 */
package com.mibelix.xideguo.base

import android.content.Context

/**
 * A list of one row layout; subclasses fill each row in convert.
 */
abstract class CommonAdapter<T>(context: Context, private val layoutId: Int, datas: List<T>) :
        MultiItemTypeAdapter<T>(context, datas) {

    init {
        addItemViewDelegate(object : ItemViewDelegate<T> {
            override fun getItemViewLayoutId() = layoutId

            // Always true, so getItemViewType stops at this delegate, index 0, even if a subclass
            // adds more.
            override fun isForViewType(item: T, position: Int) = true

            override fun convert(holder: ViewHolder, t: T, position: Int) {
                this@CommonAdapter.convert(holder, t, position)
            }
        })
    }

    abstract fun convert(holder: ViewHolder, t: T, position: Int)
}
