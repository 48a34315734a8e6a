/*
 * Defines one list row type: its layout, which items match, and binding.
 */
package com.mibelix.xideguo.base

interface ItemViewDelegate<T> {

    fun getItemViewLayoutId(): Int

    fun isForViewType(item: T, position: Int): Boolean

    fun convert(holder: ViewHolder, t: T, position: Int)
}
