/*
 * Shows one order's details, fetched by its id, and refreshes them whenever the order changes.
 * loadData reads the id from the intent and calls setData. setData posts a request and hands the
 * first parsed order to updateView, which fills the labels, the product list and the totals, and
 * wires the single action button by status. The same setData path runs again when an
 * OrderCancelEvent arrives on the main thread and when an unpaid order's payment countdown
 * finishes. The activity stays registered with EventBus from loadData until onDestroy, which also
 * cancels any running countdown.
 */
package com.mibelix.xideguo.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mibelix.xideguo.R
import com.mibelix.xideguo.adapter.ProductAdapter
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.TimeUtil
import com.mibelix.xideguo.bean.OrderBean
import com.mibelix.xideguo.eventbus.OrderCancelEvent
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp

import kotlinx.android.synthetic.main.activity_order_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrderDetailActivity : BaseActivity() {
    /**
     * Holds 0 when the intent carries no "orderId", and the request is still sent with "0".
     */
    private var orderId = 0
    /**
     * Only the latest countdown is kept, because updateView cancels the old one before it creates
     * a new one.
     */
    private var timeCount: TimeCount? = null
    
    override fun getLayout() = R.layout.activity_order_detail
    
    override fun loadData() {
        // This is matched by the unregister in onDestroy, so events stop reaching the activity
        // once it is destroyed.
        EventBus.getDefault().register(this)
        tvTitle.text = "订单详情"
        orderId = intent.getIntExtra("orderId", 0)
        setData()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Without this cancel, a running timer would keep ticking and would call setData after the
        // screen is gone.
        timeCount?.cancel()
    }
    
    /**
     * Declared inner so that onTick and onFinish can reach the activity's views and setData.
     */
    private inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            // When the payment window ends, the order is fetched again so the screen shows its
            // current state.
            setData()
        }
        
        override fun onTick(millisUntilFinished: Long) {
            // Integer division drops the partial second. For example, 125,400 ms left gives 125 s,
            // which shows as "02:05".
            val second = millisUntilFinished / 1000
            tvOperate.text = "立即支付：%02d:%02d".format(second / 60, second % 60)
        }
    }
    
    private fun setData() {
        val map = HashMap<String, String>()
        map["add_"] = "dish.ref.photo,billing,place,coupon"
        map["id"] = orderId.toString()
        PostOkHttp(this, Api.order, map).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // The response is parsed as a list, and only its first element is used. An empty
                // list leaves the screen as it was.
                val list = Gson().fromJson<List<OrderBean>>(data, object : TypeToken<List<OrderBean>>() {}.type)
                if (list.isNotEmpty()) updateView(list[0])
            }
        })
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOrderCancelEvent(orderCancelEvent: OrderCancelEvent) {
        setData()
    }
    
    private fun updateView(order: OrderBean) {
        tvState.text = when (order.status) {
            "notpay" -> "订单待支付"
            "wait" -> "订单已提交"
            "send" -> "订单待取货"
            "complete" -> "已完成"
            "accept" -> "商家已接单"
            "reject" -> "商家已退单"
            else -> "订单已取消"
        }
        
        // The button is shown only for notpay, complete and wait, and is then hidden whenever
        // has_score is true, even for those statuses.
        tvOperate.visibility = if (order.status == "notpay" || order.status == "complete" || order.status == "wait") View.VISIBLE else View.GONE
        if (order.has_score) tvOperate.visibility = View.GONE
        // For notpay the text is left empty here because onTick writes the countdown into it once
        // the timer runs.
        tvOperate.text = when (order.status) {
            "notpay", "send" -> ""
            "complete" -> "评价"
            "wait" -> "取消订单"
            else -> ""
        }
        // The click reads the status of the order captured here. Statuses with no branch do
        // nothing on click.
        tvOperate.setOnClickListener {
            when (order.status) {
                "notpay" -> {
                    val bundle = Bundle()
                    bundle.putInt("orderId", orderId)
                    bundle.putSerializable("billing", order.billing)
                    startActivity(PaymentActivity::class.java, false, bundle)
                }
                "complete" -> {
                    val bundle = Bundle()
                    bundle.putInt("orderId", orderId)
                    startActivity(EvaluationActivity::class.java, false, bundle)
                }
                "wait" -> {
                    val bundle = Bundle()
                    bundle.putInt("orderId", orderId)
                    startActivity(OrderCancelActivity::class.java, false, bundle)
                }
            }
        }
        
        // A reload replaces the countdown of the order as it was shown.
        timeCount?.cancel()
        if (order.status == "notpay") {
            // unpaid orders may be paid within 30 minutes of billing
            val time = order.billing.in_time + 30 * 60 * 1000 - System.currentTimeMillis()
            // The deadline is billing time plus 30 minutes, counted in milliseconds. If billing
            // was at 10:00:00 and it is now 10:12:30, 1,050,000 ms remain, so the button counts
            // down from 17:30. Once the time is up, no countdown starts and no reload follows.
            timeCount = TimeCount(time, 1000)
            if (time > 0) timeCount?.start()
        }
        
        tvOderNumber.text = "订单号码：%s".format(order.order_num)
        tvOrderTime.text = "下单时间：%s".format(TimeUtil.millis2String(order.in_time))
        tvRemark.text = "订单备注：%s".format(order.note ?: "")
        tvSendTime.visibility = if (order.status == "accept") View.VISIBLE else View.GONE
        // This is set for every order but shown only for "accept". The time is the accept time
        // plus the place's send_time.
        tvSendTime.text = "预计送达时间：%s".format(TimeUtil.millis2String(order.accept_time + order.place.send_time))
        tvReason.visibility = if (order.status == "reject") View.VISIBLE else View.GONE
        tvReason.text = "退单原因：%s".format(order.reject_reason)
        
        // The list itself never scrolls vertically.
        rvList.layoutManager = object : LinearLayoutManager(this@OrderDetailActivity, RecyclerView.VERTICAL, false) {
            override fun canScrollVertically() = false
        }
        rvList.adapter = ProductAdapter(this@OrderDetailActivity, order.dish)
        
        // Amounts are stored in hundredths, so 1250 is shown as "￥12.50".
        tvAmount.text = "￥%.2f".format(order.price / 100f)
        tvShipping.text = "￥%.2f".format(order.delivery_fee / 100f)
        // With no coupon, both the coupon label and its amount are hidden.
        if (order.coupon == null) {
            coupon.visibility = View.GONE
            tvCoupon.visibility = View.GONE
        } else {
            tvCoupon.text = "-￥%.2f".format(order.coupon!!.price / 100f)
        }
        tvTotal.text = "总计：￥%.2f".format(order.pay_amount / 100f)
        
        tvAddress.text = "收货地址：%s".format(order.address)
        tvPhone.text = "联系电话：%s".format(order.phone)
        tvContact.text = "联系人：%s".format(order.name)
    }
}
