/*
 * Lists the dishes of an order. With more than three dishes it starts collapsed to the first three
 * plus a "more" row, and expanding shows every dish plus a "hide" row. The open flag is the only
 * state that changes. Clicks on the more and hide rows flip it and refresh the whole list, and
 * getItemCount, getItemViewType and onBindViewHolder all read it to agree on the layout. Each dish
 * row shows an image, its name with the formatted weight, the quantity and the line total.
 */
package com.mibelix.xideguo.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.ImageLoadUtil
import com.mibelix.xideguo.base.ViewHolder
import com.mibelix.xideguo.bean.DishBean
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.util.WeightUtil
import kotlinx.android.synthetic.main.item_hide.view.*
import kotlinx.android.synthetic.main.item_more.view.*
import kotlinx.android.synthetic.main.item_order_confirm.view.*

/**
 * @remark 产品订单适配器
 *
 */

class ProductAdapter(private var context: Context, private var list: List<DishBean>) :
    RecyclerView.Adapter<ViewHolder>() {

    private val typeOrder: Int = 0
    private val typeMore: Int = typeOrder + 1
    private val typeHide: Int = typeMore + 1

    // Matters only when there are more than three dishes; with fewer, no toggle rows exist.
    private var open: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Each view type has its own layout, so the synthetic views used in binding must match the
        // type.
        val id = if (viewType == typeOrder) R.layout.item_order_confirm else if (viewType == typeMore) R.layout.item_more else R.layout.item_hide
        return ViewHolder.createViewHolder(context, parent, id)
    }

    override fun getItemCount(): Int {
        // With 5 dishes, the collapsed list has 4 rows (dishes 0 to 2, "more" at 3); open, it has
        // 6 rows (dishes 0 to 4, "hide" at 5).
        return if (list.size > 3) {
            if (open) {
                list.size + 1
            } else {
                4
            }
        } else {
            list.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (list.size <= 3) {
            return typeOrder
        }
        return if (open) {
            if (position == list.size) {
                typeHide
            } else {
                typeOrder
            }
        } else {
            if (position == 3) {
                typeMore
            } else {
                typeOrder
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView
        val viewType = getItemViewType(position)
        if (viewType == typeHide) {
            view.clHide.setOnClickListener {
                open = false
                // A full refresh is used because both the item count and the view types change.
                notifyDataSetChanged()
            }
        } else if (viewType == typeMore) {
            view.clMore.setOnClickListener {
                open = true
                notifyDataSetChanged()
            }
        } else {
            val bean = list[position]
            // A non-empty photo field decides the case, but the image loaded is small_pic appended
            // to Api.pictureUrl; otherwise the app icon is shown.
            if (bean.ref.photo.isNotEmpty()) {
                ImageLoadUtil.display(view.context, Api.pictureUrl + bean.ref.small_pic, view.ivProduct)
            } else {
                ImageLoadUtil.display(view.context, R.drawable.ic_launcher, view.ivProduct)
            }
            view.tvName.text = String.format("%s    %s", bean.name, WeightUtil.format(bean.weight))
            view.tvNumber.text = String.format("x%d", bean.num)
            // price is counted in hundredths: a price of 1250 with num 2 gives 2500 / 100 = 25.00,
            // shown as ￥25.00.
            view.tvPrice.text = String.format("￥%.2f", bean.price * bean.num / 100f) //格式：￥0.00
        }
    }


}
