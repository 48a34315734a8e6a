/*
 * Search screen that switches between a list of saved keywords and a three-column product grid. A
 * keyword typed into the box or tapped in the history goes to search(), which saves it through
 * HistoryUtil, reloads historyList, hides the history group and posts the keyword to the product
 * endpoint. The JSON reply replaces searchList and refreshes the grid. Clearing the input box
 * brings the history back. From a product, the user can open its detail screen or add one unit to
 * the cart.
 */
package com.mibelix.xideguo.activity

import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonAdapter
import com.mibelix.xideguo.base.ImageLoadUtil
import com.mibelix.xideguo.base.MultiItemTypeAdapter
import com.mibelix.xideguo.base.ViewHolder
import com.mibelix.xideguo.bean.ProductBean
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import com.mibelix.xideguo.util.HistoryUtil

import kotlinx.android.synthetic.main.activity_search.*
import kotlinx.android.synthetic.main.item_history.view.*
import kotlinx.android.synthetic.main.item_search.view.*

/**
 * 搜索
 */
class SearchActivity : BaseActivity() {

    // Wraps the history adapter so a footer can be attached; search() and the footer's click
    // handler call it to redraw after historyList changes.
    private var lAdapter: LRecyclerViewAdapter? = null
    private var adapter: CommonAdapter<ProductBean>? = null

    // Both lists are backing lists handed to their adapters, so they are changed in place and
    // followed by notifyDataSetChanged rather than reassigned.
    private val historyList = arrayListOf<String>()
    private val searchList = arrayListOf<ProductBean>()

    override fun getLayout(): Int = R.layout.activity_search

    override fun loadData() {
        initView()
    }

    private fun initView() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Only the empty case is handled. Typing does not hide the history, but deleting all
            // text shows it again and hides the grid, which keeps its last results.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    gHistory.visibility = View.VISIBLE
                    rvSearch.visibility = View.GONE
                }
            }
        })

        tvSearch.setOnClickListener {
            // Input made only of whitespace trims to empty and gets the toast instead of a
            // request.
            val keyword = etSearch.text.toString().trim()
            if (keyword.isEmpty()) {
                showToast("搜索关键词不能为空")
            } else {
                search(keyword)
            }
        }

//      历史记录
        historyList.addAll(HistoryUtil.get())
        // The empty hint is shown when no saved keywords exist when the screen opens.
        tvHistoryEmpty.visibility = if (historyList.isEmpty()) View.VISIBLE else View.GONE
        rvHistory.layoutManager = LinearLayoutManager(this)
        lAdapter = LRecyclerViewAdapter(object : CommonAdapter<String>(this, R.layout.item_history, historyList) {
            override fun convert(holder: ViewHolder, t: String, position: Int) {
                holder.itemView.apply {
                    tvHistory.text = t
                    // Tapping an entry copies it into the box, puts the cursor at the end and
                    // searches as if it had been typed.
                    tvHistory.setOnClickListener {
                        etSearch.setText(t)
                        etSearch.setSelection(etSearch.length())
                        search(t)
                    }
                }
            }
        })
        rvHistory.adapter = lAdapter
        rvHistory.setPullRefreshEnabled(false)
        rvHistory.setLoadMoreEnabled(false)
        val footView = LayoutInflater.from(this).inflate(R.layout.foot_history, rvHistory, false)
        // The footer is the clear-history action; it is shown only when there is history to clear.
        footView.visibility = if (historyList.isNotEmpty()) View.VISIBLE else View.GONE
        // Clears both the stored and the in-memory history, then swaps the footer for the empty
        // hint.
        footView.setOnClickListener {
            HistoryUtil.clear()
            historyList.clear()
            lAdapter?.notifyDataSetChanged()
            footView.visibility = View.GONE
            tvHistoryEmpty.visibility = View.VISIBLE
        }
        lAdapter?.addFooterView(footView)

//      产品
        rvSearch.layoutManager = GridLayoutManager(this, 3)
        adapter = object : CommonAdapter<ProductBean>(this, R.layout.item_search, searchList) {
            override fun convert(holder: ViewHolder, t: ProductBean, position: Int) {
                holder.itemView.apply {
                    // Only the first photo is used; a product with no photos shows the launcher
                    // icon.
                    if (t.photo.isNotEmpty()) {
                        ImageLoadUtil.display(context, Api.pictureUrl + t.photo[0].url, ivSearch)
                    } else {
                        ImageLoadUtil.display(context, R.drawable.ic_launcher, ivSearch)
                    }

                    tvName.text = t.name
                    // Prices are stored in hundredths and shown with two decimals; for example, a
                    // sale_price of 1990 becomes "19.90元".
                    tvPrice.text = String.format("%.2f元", t.sale_price / 100f)
                    tvOriginalPrice.text = String.format("%.2f元", t.normal_price / 100f)
                    // Assigning flags replaces all of the paint's flags with just strike-through.
                    tvOriginalPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG//中划线
                    tvNum.text = String.format("%d人付款", t.sale_num)

                    ivAddCart.setOnClickListener { addCart(t.id) }
                }
            }
        }
        adapter?.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int) {
                val bundle = Bundle()
                // The position indexes searchList directly, because rvSearch uses this adapter
                // without a header wrapper.
                bundle.putInt("id", searchList[position].id)
                startActivity(ProductDetailActivity::class.java, false, bundle)
            }

            override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, position: Int): Boolean {
                return false
            }
        })
        rvSearch.adapter = adapter

        ivCart.setOnClickListener { startActivity(CartActivity::class.java) }
    }

    /**
     * 搜索
     */
    fun search(keyword: String) {
        // The keyword is saved before the reload so that the refreshed list already contains it.
        HistoryUtil.save(keyword)
        historyList.clear()
        historyList.addAll(HistoryUtil.get())
        lAdapter?.notifyDataSetChanged()
        gHistory.visibility = View.GONE

        // The empty hint and footer are set to the has-history state without checking what
        // HistoryUtil.get returned.
        tvHistoryEmpty.visibility = View.GONE
        lAdapter?.footerView?.visibility = View.VISIBLE
        rvSearch.visibility = View.VISIBLE
        // The keyword is sent in name_; the other two fields are fixed for every search.
        val params = hashMapOf("add_" to "photo", "name_" to keyword, "status" to "1")
        PostOkHttp(this, Api.product, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // Each successful reply replaces the previous results, and iEmpty shows for an
                // empty list. Only onSuccess is handled, so after a failed request the old results
                // stay on screen.
                searchList.clear()
                val listType = object : TypeToken<List<ProductBean>>() {}.type
                val list = Gson().fromJson<List<ProductBean>>(data, listType)
                searchList.addAll(list)
                iEmpty.visibility = if (searchList.isEmpty()) View.VISIBLE else View.GONE
                adapter?.notifyDataSetChanged()
            }
        })
    }

    /**
     * 加入购物车
     */
    fun addCart(id: Int) {
        // Each tap adds a quantity of one; the id is sent as a string field.
        val params = hashMapOf("id" to id.toString(), "num" to "1")
        PostOkHttp(this, Api.cart_add, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                showToast("已添加到购物车")
            }
        })
    }
}
