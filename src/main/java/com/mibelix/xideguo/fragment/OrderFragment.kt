/*
 * Shows the logged-in user's orders as a paged, pull-to-refresh list. Each row carries
 * status-dependent text and buttons, plus a horizontal strip of the order's dishes. loadData
 * builds the views and then requests the total count and the first page. The paging state (the
 * more offset, the refresh flag and total) is shared between orderList and the refresh and
 * load-more listeners. Row buttons lead to cancel, delete, pay, evaluate, or buy again, which
 * merges the order's dishes into the server cart before the cart screen opens. An EventBus
 * order-cancel event forces a reload while the view exists.
 */
package com.mibelix.xideguo.fragment

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.SparseIntArray
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.jdsjlzx.interfaces.OnItemClickListener
import com.github.jdsjlzx.interfaces.OnLoadMoreListener
import com.github.jdsjlzx.interfaces.OnRefreshListener
import com.github.jdsjlzx.recyclerview.LRecyclerView
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mibelix.xideguo.R
import com.mibelix.xideguo.activity.CartActivity
import com.mibelix.xideguo.activity.EvaluationActivity
import com.mibelix.xideguo.activity.MainActivity
import com.mibelix.xideguo.activity.OrderCancelActivity
import com.mibelix.xideguo.activity.OrderDetailActivity
import com.mibelix.xideguo.activity.PaymentActivity
import com.mibelix.xideguo.base.BaseFragment
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonAdapter
import com.mibelix.xideguo.base.CommonUtil
import com.mibelix.xideguo.base.ImageLoadUtil
import com.mibelix.xideguo.base.SPUtil
import com.mibelix.xideguo.base.TimeUtil
import com.mibelix.xideguo.base.ViewHolder
import com.mibelix.xideguo.bean.CartBean
import com.mibelix.xideguo.bean.CartSyncBean
import com.mibelix.xideguo.bean.DishBean
import com.mibelix.xideguo.bean.OrderBean
import com.mibelix.xideguo.eventbus.OrderCancelEvent
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import com.mibelix.xideguo.view.CustomLoadingFooter

import kotlin.math.abs

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrderFragment : BaseFragment() {

    /**
     * Wraps the row adapter built in initView and is what the list shows, so notifyDataSetChanged
     * is called on it after orderList changes.
     */
    private var lAdapter: LRecyclerViewAdapter? = null

    /**
     * Backing list for the row adapter: cleared on refresh replies, appended per page, and indexed
     * by bound row positions in the click handlers.
     */
    val orderList = arrayListOf<OrderBean>()

    /**
     * True when the next orderList reply should replace the list rather than append to it; it
     * starts true so the first load from loadData replaces.
     */
    var refresh = true

    /**
     * Offset sent as start_. It is advanced by CommonUtil.row after every page, whatever the page
     * size returned, and reset to 0 on pull-to-refresh.
     */
    var more = 0

    /**
     * Order count from orderCount. It stays 0 until that reply arrives, and load-more compares
     * orderList.size against it.
     */
    var total = 0

    override fun getLayout(): Int {
        return R.layout.fragment_order
    }

    override fun loadData() {
        // Registration here is paired with unregister in onDestroyView, so events reach the list
        // only while its views exist.
        EventBus.getDefault().register(this)

        initView()

        // Counts and lists are only fetched when logged in; no stored flag counts as logged out.
        if (SPUtil.getBoolean("isLogin", false)) {
            orderCount()
            orderList()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        /*设置空布局*/
        val emptyStr = "暂无订单信息\n快去首页看看吧!"
        // Finds where the two characters 首页 start, so the spans give them the red color and the
        // text before and after them the dark grey.
        val index = emptyStr.lastIndexOf("首")
        val emptyStyle = SpannableStringBuilder(emptyStr)
        emptyStyle.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, index, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        emptyStyle.setSpan(ForegroundColorSpan(Color.parseColor("#AE252F")), index, index + 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        emptyStyle.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), index + 2, emptyStr.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        requireView().findViewById<TextView>(R.id.tvEmpty).text = emptyStyle
        // Tapping the empty hint switches MainActivity to tab 0; the cast requires the fragment to
        // be hosted by MainActivity.
        requireView().findViewById<TextView>(R.id.tvEmpty).setOnClickListener {
            (activity as MainActivity).changeTab(0)
        }

        requireView().findViewById<LRecyclerView>(R.id.rvOrder).layoutManager = LinearLayoutManager(context)

        // convert runs on each bind, so every listener below captures this order t and its
        // position as they were at bind time.
        val commonAdapter = object : CommonAdapter<OrderBean>(context!!, R.layout.item_order, orderList) {
            override fun convert(holder: ViewHolder, t: OrderBean, position: Int) {
                val orderView = holder.itemView

                // Only send orders show the pickup group. The code shows the last four characters
                // of order_num, so it must be at least four long; a 12-character number gives
                // substring(8, 12). Any status not matched below, including unknown ones, shows
                // the cancelled text, and send shows none.
                orderView.findViewById<Group>(R.id.gPickup).visibility = if (t.status == "send") View.VISIBLE else View.GONE

                /*订单号*/
                orderView.findViewById<TextView>(R.id.tvCode).text = t.order_num.substring(t.order_num.length - 4, t.order_num.length)

                /*订单状态*/
                orderView.findViewById<TextView>(R.id.tvState).text = when (t.status) {
                    "wait" -> "订单已提交\n正在等待商家接单"
                    "accept" -> "商家已接单\n正在马不停蹄的备货，请耐心等待"
                    "send" -> ""
                    "complete" -> "已完成"
                    "reject" -> "商家已退单\n很抱歉，商家已退单，详情进入订单查看"
                    "notpay" -> "订单未支付"
                    else -> "订单已取消"
                }

                /*共几件商品*/
                orderView.findViewById<TextView>(R.id.tvDetail).text = String.format("共%d件商品", t.dish.size)

                /*订单总价*/
                orderView.findViewById<TextView>(R.id.tvTotal).text = String.format("总计：¥%.2f", t.pay_amount / 100f)

                /*下单时间*/
                orderView.findViewById<TextView>(R.id.tvOrderTime).text = String.format("下单时间：%s", TimeUtil.millis2String(t.in_time))

                /*送达时间*/
                orderView.findViewById<TextView>(R.id.tvSendTime).visibility = if (t.status == "send" || t.status == "accept") View.VISIBLE else View.GONE
                // send shows the real send_time; accept shows an estimate of accept_time plus the
                // place's send_time. If both are milliseconds, a place send_time of 1800000 puts
                // the estimate 30 minutes after acceptance.
                orderView.findViewById<TextView>(R.id.tvSendTime).text = String.format(if (t.status == "send") "送达时间：%s" else "预计送达时间：%s", if (t.status == "send") TimeUtil.millis2String(t.send_time) else TimeUtil.millis2String(t.accept_time + t.place.send_time))

                /*取货截至时间*/
                orderView.findViewById<TextView>(R.id.tvPickTime).visibility = if (t.status == "send") View.VISIBLE else View.GONE
                // The deadline text is set on every row but is visible only for send.
                orderView.findViewById<TextView>(R.id.tvPickTime).text = String.format("请在%s之前取货", TimeUtil.millis2String(t.pickup_last_time))

                /*去评价*/
                orderView.findViewById<TextView>(R.id.tvEvaluation).visibility = if (t.status == "complete" && !t.has_score) View.VISIBLE else View.GONE
                // The evaluation entry appears only for completed orders without a score, and
                // passes just the order id.
                orderView.findViewById<TextView>(R.id.tvEvaluation).setOnClickListener {
                    val bundle = Bundle()
                    bundle.putInt("orderId", t.id)
                    startActivity(EvaluationActivity::class.java, false, bundle)
                }

                /*订单操作*/
                orderView.findViewById<TextView>(R.id.tvOperate).visibility = if (t.status == "accept" || t.status == "send") View.GONE else View.VISIBLE
                // The operate button is hidden for accept and send. notpay and wait get cancel,
                // and every other status gets delete.
                orderView.findViewById<TextView>(R.id.tvOperate).text = if (t.status == "notpay" || t.status == "wait") "取消订单" else "删除订单"
                orderView.findViewById<TextView>(R.id.tvOperate).setOnClickListener {
                    // Cancelling happens in OrderCancelActivity, which this list hears about
                    // through OrderCancelEvent. Deleting asks for confirmation first and then
                    // calls orderDelete with the bound position.
                    if (t.status == "notpay" || t.status == "wait") {
                        val bundle = Bundle()
                        bundle.putInt("orderId", t.id)
                        startActivity(OrderCancelActivity::class.java, false, bundle)
                    } else {
                        showDialog("提示", "确定删除此订单吗?", true, true, DialogInterface.OnClickListener { _, _ ->
                            orderDelete(t.id, position)
                        })
                    }
                }

                /*再次购买*/
                orderView.findViewById<TextView>(R.id.tvBuyAgain).text = if (t.status == "notpay") "去支付" else "再次购买"
                // notpay opens payment with the order's billing; other statuses add the dishes
                // again through buyAgain.
                orderView.findViewById<TextView>(R.id.tvBuyAgain).setOnClickListener {
                    if (t.status == "notpay") {
                        val bundle = Bundle()
                        bundle.putInt("orderId", t.id)
                        bundle.putSerializable("billing", t.billing)
                        startActivity(PaymentActivity::class.java, false, bundle)
                    } else {
                        buyAgain(t)
                    }
                }

                /*订单商品*/
                val layoutManager = LinearLayoutManager(orderView.context)
                // A new layout manager and adapter for the order's dishes are created on every
                // bind.
                layoutManager.orientation = LinearLayoutManager.HORIZONTAL
                val rvProduct = orderView.findViewById<RecyclerView>(R.id.rvProduct)
                rvProduct.layoutManager = layoutManager
                val productAdapter = object : CommonAdapter<DishBean>(orderView.context!!, R.layout.item_order_product, t.dish) {
                    override fun convert(holder: ViewHolder, t: DishBean, dishPosition: Int) {
                        val productView = holder.itemView
                        // Inside this adapter t is the DishBean, shadowing the order. Dishes with
                        // a non-empty photo load small_pic under Api.pictureUrl; the others show
                        // the launcher icon.
                        if (t.ref.photo.isNotEmpty())
                            ImageLoadUtil.display(productView.context, Api.pictureUrl + t.ref.small_pic, productView.findViewById<ImageView>(R.id.ivProduct))
                        else
                            ImageLoadUtil.display(productView.context, R.drawable.ic_launcher, productView.findViewById<ImageView>(R.id.ivProduct))

                        productView.findViewById<ImageView>(R.id.ivProduct).setOnClickListener {
                            val bundle = Bundle()
                            // The wrapped adapter is bound with the data index, so position indexes
                            // orderList directly.
                            bundle.putInt("orderId", orderList[position].id)
                            startActivity(OrderDetailActivity::class.java, false, bundle)
                        }
                    }
                }
                rvProduct.adapter = productAdapter
                // The dish strip would swallow taps meant for the row, so this listener sorts
                // them. Returning false on down and move keeps the strip's own scrolling.
                rvProduct.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        when (event!!.action) {
                            MotionEvent.ACTION_MOVE -> {
                                moveX += abs(event.x - downX)
                                moveY += abs(event.y - downY)
                                downX = event.x
                                downY = event.y
                            }
                            MotionEvent.ACTION_DOWN -> {
                                downX = event.x
                                downY = event.y
                                moveX = 0f
                                moveY = 0f
                                currentMS = System.currentTimeMillis()
                            }
                            MotionEvent.ACTION_UP -> {
                                // The release is forwarded to the row only when the press lasted
                                // over 200 ms and moved more than 20 px on either axis; otherwise
                                // it counts as a tap and opens the detail. For example, 300 ms
                                // with moveX 25 forwards, while 150 ms with moveX 50 opens the
                                // detail, because both conditions must hold.
                                if (System.currentTimeMillis() - currentMS > 200 && (moveX > 20 || moveY > 20)) {
                                    orderView.onTouchEvent(event)
                                } else {
                                    val bundle = Bundle()
                                    bundle.putInt("orderId", orderList[position].id)
                                    startActivity(OrderDetailActivity::class.java, false, bundle)
                                }
                                // Consuming the up event keeps the strip from acting on the
                                // release itself.
                                return true
                            }
                        }
                        return false
                    }
                })
            }
        }

        lAdapter = LRecyclerViewAdapter(commonAdapter)
        // Taps on a row outside its dish strip open that order's detail.
        lAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                val bundle = Bundle()
                bundle.putInt("orderId", orderList[position].id)
                startActivity(OrderDetailActivity::class.java, false, bundle)
            }
        })
        requireView().findViewById<LRecyclerView>(R.id.rvOrder).adapter = lAdapter

        val loadingFooter = CustomLoadingFooter(context)
        loadingFooter.setProgressStyle(22)
        loadingFooter.setLoadingHint("玩命加载中")
        loadingFooter.setNoMoreHint("没有更多订单了")
        requireView().findViewById<LRecyclerView>(R.id.rvOrder).setLoadMoreFooter(loadingFooter, true)

        // Pull-to-refresh waits CommonUtil.refreshTime before reloading.
        requireView().findViewById<LRecyclerView>(R.id.rvOrder).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                // The refresh resets paging to the first page, so the next response replaces the
                // list instead of appending to it. A fragment gone by then does nothing.
                Handler().postDelayed({
                    if (!isCreate) return@postDelayed
                    refresh = true
                    more = 0
                    orderList()
                }, CommonUtil.refreshTime)
            }
        })

        requireView().findViewById<LRecyclerView>(R.id.rvOrder).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // Pages are requested only while fewer orders are loaded than total. With total 23
                // and row 10, loads run at 10 and 20 loaded, and at 23 the footer shows no more.
                // Because total is 0 until orderCount replies, a load-more before then marks no
                // more.
                if (orderList.size < total) {
                    Handler().postDelayed({
                        if (!isCreate) return@postDelayed
                        refresh = false
                        orderList()
                    }, CommonUtil.refreshTime)
                } else {
                    requireView().findViewById<LRecyclerView>(R.id.rvOrder).setNoMore(true)
                }
            }
        })
    }

    private fun orderCount() {
        val params = hashMapOf<String, String>()
        // With count_ set, the reply is read as a plain integer, and toInt throws on any other
        // text.
        params["count_"] = "true"
        PostOkHttp(context!!, Api.order, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                total = data.toInt()
            }
        })
    }

    fun orderList() {
        val params = hashMapOf<String, String>()
        // Example: with row 10, the first request sends start_ 0 and the next sends start_ 10.
        params["start_"] = more.toString()
        params["rows_"] = CommonUtil.row.toString()
        params["remove_"] = "dish.ref.description"
        // The added fields match what convert and the pay button read: the dish photo, billing and
        // place. Results come newest first by in_time.
        params["add_"] = "dish.ref.photo,billing,place"
        params["order_"] = "in_time desc"
        PostOkHttp(context!!, Api.order, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // Clearing waits for the reply, so the old rows stay visible while a refresh is in
                // flight.
                if (refresh) {
                    orderList.clear()
                }
                val orders = Gson().fromJson<MutableList<OrderBean>>(data, object : TypeToken<MutableList<OrderBean>>() {}.type)
                orderList.addAll(orders)
                more += CommonUtil.row
                // The empty view is re-evaluated after every reply. refreshComplete is given the
                // page size to end the header or footer loading state.
                requireView().findViewById<View>(R.id.iEmpty).visibility = if (orderList.isEmpty()) View.VISIBLE else View.GONE
                requireView().findViewById<LRecyclerView>(R.id.rvOrder).refreshComplete(CommonUtil.row)
                lAdapter?.notifyDataSetChanged()
            }
        })
    }

    fun orderDelete(orderId: Int, position: Int) {
        val params = hashMapOf<String, String>()
        params["order_id"] = orderId.toString()
        PostOkHttp(context!!, Api.delete, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // position is the one captured at bind time, and notifyDataSetChanged rebinds
                // every row so later clicks capture current positions.
                orderList.removeAt(position)
                lAdapter?.notifyDataSetChanged()
            }
        })
    }

    fun buyAgain(order: OrderBean) {
        // Fetches the current server cart with no parameters.
        PostOkHttp(context!!, Api.cart, null).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                val carts = Gson().fromJson<MutableList<CartBean>>(data, object : TypeToken<MutableList<CartBean>>() {}.type)

                // Maps dish id to quantity, starting from the cart.
                val dishNums = SparseIntArray()
                for (cart in carts) {
                    dishNums.put(cart.id, cart.num)
                }
                for (dish in order.dish) {
                    // Order quantities add onto the cart's. A cart with dish 5 ×2 and an order of
                    // dish 5 ×1 and dish 7 ×3 give 5→3 and 7→3; a dish repeated inside the order
                    // adds up the same way.
                    dishNums.put(dish.ref.id, if (dishNums.indexOfKey(dish.ref.id) >= 0) dishNums[dish.ref.id] + dish.num else dish.num)
                }
                val cartArr = arrayListOf<String>()
                // SparseIntArray walks its keys in ascending order, so entries are sent sorted by
                // dish id.
                for (i in 0 until dishNums.size()) {
                    val dishId = dishNums.keyAt(i)
                    cartArr.add(Gson().toJson(CartSyncBean(dishId, dishNums[dishId])))
                }

                val params = hashMapOf<String, String>()
                // Each entry is already a JSON string, so the dish parameter is a JSON array of
                // JSON strings.
                params["dish"] = Gson().toJson(cartArr)
                PostOkHttp(context!!, Api.cart_sync, params).post(object : CallbackListener {
                    override fun onSuccess(data: String) {
                        // The cart opens only after the sync call succeeds.
                        startActivity(CartActivity::class.java)
                    }
                })
            }
        })
    }

    /**
     * Touch-tracking state for the dish strips, shared by every row. ACTION_DOWN resets it, so it
     * follows one gesture at a time.
     */
    var currentMS: Long = 0
    var downX = 0f
    var downY = 0f
    var moveX = 0f
    var moveY = 0f

    /**
     * Posted after an order is cancelled. forceToRefresh reloads through the refresh listener,
     * which resets paging. Delivery is on the main thread because the handler touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOrderCancelEvent(orderCancelEvent: OrderCancelEvent) {
        requireView().findViewById<LRecyclerView>(R.id.rvOrder).forceToRefresh()
    }

}
