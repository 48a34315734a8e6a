/*
 * Shows a two-pane product browser: a category list on the left and a paged, sortable product list
 * on the right, filled from server responses. loadData wires the views, then setData asks for the
 * product count and for one page of products. Tapping a category or a sort tab, or pulling to
 * refresh, sets refresh and calls setData again, so the next page replaces the list. Load-more
 * clears refresh so the page is appended at offset more. The fields type, sort, refresh, more and
 * total are shared by the click handlers and the response callbacks.
 */
package com.mibelix.xideguo.fragment

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.jdsjlzx.interfaces.OnItemClickListener
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mibelix.xideguo.R
import com.mibelix.xideguo.activity.CartActivity
import com.mibelix.xideguo.activity.ProductDetailActivity
import com.mibelix.xideguo.activity.SearchActivity
import com.mibelix.xideguo.base.BaseFragment
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonAdapter
import com.mibelix.xideguo.base.CommonUtil
import com.mibelix.xideguo.base.ImageLoadUtil
import com.mibelix.xideguo.base.ViewHolder
import com.mibelix.xideguo.bean.ProductBean
import com.mibelix.xideguo.bean.SortSortBean
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import com.mibelix.xideguo.util.WeightUtil
import com.mibelix.xideguo.view.CustomLoadingFooter
import kotlinx.android.synthetic.main.fragment_sort.*
import kotlinx.android.synthetic.main.item_sort.view.*
import kotlinx.android.synthetic.main.item_sort_left.view.*

class SortFragment : BaseFragment() {

    // Adapter for the left column; which row is highlighted comes only from each row's select
    // flag.
    var sortAdapter: CommonAdapter<SortSortBean> ?= null
    // Category rows; a row's position plus one becomes type when it is tapped.
    var sortList = ArrayList<SortSortBean>()
    private val productList = ArrayList<ProductBean>()
    // Category sent as "type" in both requests. It starts at 1, the value the first row gives.
    var type = 1
    // True makes the next list request start at 0 and replace productList. Only load-more sets it
    // to false, which appends.
    var refresh = true
    // Row offset of the next page, sent as "start_" by a load-more; a refresh asks for offset 0.
    // Each page that arrives moves it past the rows shown.
    private var more = 0
    // Product count from the latest count response; load-more compares productList.size against
    // it.
    private var total = 0
    // 0 is sales descending, 1 is price ascending, 2 is price descending, sent as order_.
    private var sort = 0
    var lAdapter: LRecyclerViewAdapter ?= null

    // Views and lAdapter must exist before setData, because its callbacks touch rvProduct and
    // lAdapter.
    override fun loadData() {
        initView()
        setData()
    }

    private fun initView() {
        vTitle.setOnClickListener { startActivity(SearchActivity::class.java) }
        ivCart.setOnClickListener { startActivity(CartActivity::class.java) }
        rvSort.layoutManager = LinearLayoutManager(context)
        sortAdapter = object : CommonAdapter<SortSortBean>(context!!, R.layout.item_sort_left, sortList) {
            override fun convert(holder: ViewHolder, t: SortSortBean, position: Int) {
                val itemView = holder.itemView
                itemView.tvSort.text = t.text
                itemView.tvSort.isSelected = t.select
                itemView.tvSort.typeface = Typeface.defaultFromStyle(if (t.select) Typeface.BOLD else Typeface.NORMAL)
                itemView.tvSort.setOnClickListener {
                    // Tapping the selected category does nothing. Otherwise every flag is cleared,
                    // this row is selected and the first page is reloaded.
                    if (t.select) return@setOnClickListener
                    for (s in sortList) { s.select = false }
                    t.select = true
                    notifyDataSetChanged()
                    // For example, the third row has position 2 and gives type 3.
                    type = position + 1
                    refresh = true
                    setData()
                }
            }
        }
        rvSort.adapter = sortAdapter

        // The sales tab starts selected to match the initial sort of 0.
        tvTitleSales.isSelected = true
        tvTitleSales.setOnClickListener {
            if (sort == 0) return@setOnClickListener
            tvTitleSales.isSelected = true
            tvTitlePrice.isSelected = false
            ivAsc.isSelected = false
            ivDesc.isSelected = false
            sort = 0
            refresh = true
            setData()
        }
        tvTitlePrice.setOnClickListener {
            // From sales (0) the first tap gives ascending (1), then descending (2), then
            // ascending again. This tab never returns to 0.
            when (sort) {
                0 -> {
                    sort = 1
                    ivAsc.isSelected = true
                    ivDesc.isSelected = false
                }
                1 -> {
                    sort = 2
                    ivAsc.isSelected = false
                    ivDesc.isSelected = true
                }
                2 -> {
                    sort = 1
                    ivAsc.isSelected = true
                    ivDesc.isSelected = false
                }
            }
            tvTitleSales.isSelected = false
            tvTitlePrice.isSelected = true
            refresh = true
            setData()
        }

        rvProduct.layoutManager = LinearLayoutManager(context)
        val productAdapter = object : CommonAdapter<ProductBean>(context!!, R.layout.item_sort, productList) {
            override fun convert(holder: ViewHolder, t: ProductBean, position: Int) {
                val itemView = holder.itemView
                // Falls back to the launcher icon when photo is empty.
                if (t.photo.isNotEmpty()) ImageLoadUtil.display(itemView.context, Api.pictureUrl + t.small_pic, itemView.ivPicture)
                else ImageLoadUtil.display(itemView.context, R.drawable.ic_launcher, itemView.ivPicture)
                itemView.tvName.text = t.name
                itemView.tvDescription.text = WeightUtil.format(t.weight)
                // Prices are divided by 100 for display, so a sale_price of 1299 shows as
                // "12.99元".
                itemView.tvPrice.text = String.format("%.2f元", t.sale_price/100f)
                itemView.tvOriginalPrice.text = String.format("%.2f元", t.normal_price/100f)
                // Draws the original price struck through.
                itemView.tvOriginalPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                itemView.ivAddCart.setOnClickListener { addCart(t.id) }
            }
        }
        lAdapter = LRecyclerViewAdapter(productAdapter)
        lAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                val bundle = Bundle()
                // Opens the detail screen with the tapped product's id.
                bundle.putInt("id", productList[position].id)
                startActivity(ProductDetailActivity::class.java, false, bundle)
            }
        })
        rvProduct.adapter = lAdapter
        rvProduct.setOnRefreshListener {
            // Refresh restarts from the first page of the current category and sort order, unless
            // the fragment is gone by then.
            Handler().postDelayed({
                if (!isCreate) return@postDelayed
                refresh = true
                more = 0
                setData()
            }, CommonUtil.refreshTime)
        }
        val footer = CustomLoadingFooter(context)
        footer.setProgressStyle(22)
        footer.setLoadingHint("玩命加载中")
        footer.setNoMoreHint("没有更多商品信息了")
        rvProduct.setLoadMoreFooter(footer, true)
        rvProduct.setOnLoadMoreListener {
            // Pages are loaded only while fewer rows are loaded than total. With a total of 25, 20
            // loaded rows fetch another page, but 30 show the no-more footer.
            if (productList.size < total)
                Handler().postDelayed({
                    if (!isCreate) return@postDelayed
                    refresh = false
                    setData()
                }, CommonUtil.refreshTime)
            else rvProduct.setNoMore(true)
        }
    }

    // Both requests go out on every call and their responses are handled independently, so total
    // is updated apart from the list.
    fun setData() {
        productCount()
        productList()
    }

    private fun productCount() {
        val map = HashMap<String, String>()
        // count_ asks for a count. The response is parsed with toInt, which throws on non-numeric
        // text.
        map["type"] = "$type"
        map["count_"] = "true"
        map["status"] = "1"
        PostOkHttp(context!!, Api.product, map).post(object : CallbackListener{
            override fun onSuccess(data: String) {
                total = data.toInt()
            }
        })
    }

    private fun productList() {
        val map = HashMap<String, String>()
        map["type"] = "$type"
        // A refresh always asks for offset 0, whatever more holds.
        map["start_"] = if (refresh) "0" else "$more"
        map["rows_"] = "${CommonUtil.row}"
        map["add_"] = "photo"
        // The sort code picks the order_ clause, and any value other than 0 or 1 means price
        // descending.
        map["order_"] = when (sort) {
            0 -> "sale_num desc"
            1 -> "sale_price asc"
            else -> "sale_price desc"
        }
        map["status"] = "1"
        PostOkHttp(context!!, Api.product, map).post(object : CallbackListener{
            override fun onSuccess(data: String) {
                // When refreshing, the list is replaced by the first page. Otherwise the page is
                // appended. Either way the offset moves past it by the page size of 10.
                if (refresh) productList.clear()
                // With a page size r, a refresh sets more to r, and the following load-mores send
                // r, then 2r.
                more = if (refresh) CommonUtil.row else more + CommonUtil.row
                val list: List<ProductBean> = Gson().fromJson(data, object : TypeToken<List<ProductBean>>(){}.type)
                productList.addAll(list)
                // Ends the refresh or load-more animation before the list is redrawn.
                rvProduct.refreshComplete(CommonUtil.row)
                lAdapter?.notifyDataSetChanged()
            }
        })
    }

    // Adds one unit of the product with this id to the cart. A toast is shown only when the
    // request succeeds.
    internal fun addCart(id: Int) {
        val map = HashMap<String, String>()
        map["id"] = "$id"
        map["num"] = "1"
        PostOkHttp(context!!, Api.cart_add, map).post(object : CallbackListener{
            override fun onSuccess(data: String) {
                showToast("已添加到购物车")
            }
        })
    }

    // Layout whose views initView binds through the synthetic imports.
    override fun getLayout(): Int = R.layout.fragment_sort

}
