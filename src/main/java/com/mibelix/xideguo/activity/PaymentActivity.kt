/*
 * Shows the amount due for an order, counts down its payment window and takes payment by Alipay,
 * by WeChat or through a zero-price endpoint. loadData reads the billing bean and orderId from the
 * intent, and the radio group sets `payment`, which pay() sends to the backend and then uses to
 * hand the reply to the matching SDK. Alipay runs on a worker thread and reports back through
 * `handler`, while WeChat reports back as a WXEvent over EventBus. Every payment path ends by
 * opening PaymentResultActivity with result, price and orderId, and an expired timer instead
 * disables paying and leads to OrderDetailActivity. EventBus registration in loadData is paired
 * with unregistration in onDestroy.
 */
package com.mibelix.xideguo.activity

import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonUtil
import com.mibelix.xideguo.bean.BillingBean
import com.mibelix.xideguo.bean.WechatBean
import com.mibelix.xideguo.eventbus.WXEvent
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import kotlinx.android.synthetic.main.activity_payment.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 支付页面
 * 需要传入billing对象和orderId
 */
class PaymentActivity : BaseActivity() {


    var orderId = 0
    private var billing: BillingBean? = null
    /**
     * payWay value sent to the backend and later used to pick the SDK; it holds "aliapp" until the
     * radio group changes it.
     */
    private var payment = "aliapp"
    private var timeCount: TimeCount? = null

    override fun getLayout(): Int {
        return R.layout.activity_payment
    }

    override fun loadData() {
        EventBus.getDefault().register(this)

        tvTitle.text = "在线支付"
        orderId = intent.getIntExtra("orderId", 0)
        billing = intent.getSerializableExtra("billing") as BillingBean //账单对象
        // Price is stored in hundredths, so 1999 is shown as ￥19.99.
        tvPrice.text = String.format("￥%.2f", billing!!.price / 100f)// 所需支付的总价
        //获取倒计时
        val count: Long = billing!!.in_time + 30 * 60 * 1000 - System.currentTimeMillis()
        // Time left in a 30-minute window from in_time: an in_time 10 minutes ago gives 1,200,000
        // ms; a value already at or below zero makes CountDownTimer call onFinish straight away.
        timeCount = TimeCount(count, 1000)
        timeCount?.start()

        //获取当前选择的支付方式
        rgMethod.setOnCheckedChangeListener { _, checkedId ->
            payment = when (checkedId) {
                rbAliPay.id -> {
                    "aliapp"
                }
                rbWechat.id -> {
                    "wxapp"
                }
                else ->
                    ""
            }
        }
        //支付
        tvPay.setOnClickListener {
            // A zero price goes to the zero-price endpoint; any other value goes through the
            // signed pay() flow.
            if (billing!!.price == 0) { //价格为0时调用后台相应接口
                payZero(billing!!.id)
            } else {
                pay(billing!!.id) //需要后台返回签名作为支付凭证
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops a destroyed activity from receiving WXEvent, and cancelling the
        // timer stops onFinish from showing a dialog after destroy.
        EventBus.getDefault().unregister(this)
        timeCount?.cancel()
    }

    private fun payZero(billingId: Int) {
        val params = HashMap<String, String>()
        params["billing_id"] = billingId.toString()

        PostOkHttp(this, Api.payZero, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                val bundle = Bundle()
                bundle.putInt("result", 1)
                bundle.putInt("price", billing!!.price)
                bundle.putInt("orderId", orderId)
                startActivity(PaymentResultActivity::class.java, false, bundle)
            }
        })
    }

    private fun pay(billingId: Int) {
        val params = HashMap<String, String>()
        params["billing_id"] = billingId.toString()
        params["payWay"] = payment

        PostOkHttp(this, Api.pay, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // data is what the SDK needs, an order string for Alipay or JSON for WeChat; any
                // other payment value does nothing with the reply.
                when (payment) {
                    "wxapp" -> {
                        payWX(data)
                    }
                    "aliapp" -> {
                        payAlipay(data)
                    }
                }
            }
        })
    }

    /**
     * 调用支付宝SDK
     */
    private fun payAlipay(data: String) {
        val runnable = Runnable {
            val alipay = PayTask(this@PaymentActivity)
            // payV2 blocks until the Alipay cashier flow returns; true asks the SDK to show its
            // loading indicator.
            val result: Map<String, String> = alipay.payV2(data, true)
            val msg = Message()
            msg.what = 0
            msg.obj = result
            // The handler is built on the main thread, so the result is read and the next screen
            // opened there rather than on the worker thread.
            handler.sendMessage(msg)
        }
        // 必须异步调用
        val payThread = Thread(runnable)
        payThread.start()
    }

    /**
     * 调用微信支付
     */
    private fun payWX(data: String) {
        // Each WechatBean field is copied into the matching PayReq field, and timestamp is
        // converted to text because PayReq expects a string.
        val wechat = Gson().fromJson(data, WechatBean::class.java)

        val req = PayReq()
        req.appId = wechat.appid
        req.partnerId = wechat.partnerid
        req.prepayId = wechat.prepayid
        req.packageValue = wechat.`package`
        req.nonceStr = wechat.noncestr
        req.timeStamp = wechat.timestamp.toString()
        req.sign = wechat.sign
        val api: IWXAPI = WXAPIFactory.createWXAPI(this, null)
        // The app id is registered before sendReq; the outcome does not return here but later
        // arrives as a WXEvent.
        api.registerApp(CommonUtil.wechatAppId)

        api.sendReq(req)
    }

    /**
     * 支付宝支付后的回调
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            val result = msg.obj as Map<String, String>
            val statusCode = result["resultStatus"]
            val bundle = Bundle()
            // Alipay reports success as "9000"; any other status, including a missing one, is
            // passed on as failure (0).
            bundle.putInt("result", if ("9000" == statusCode) 1 else 0)
            bundle.putInt("price", billing!!.price)
            bundle.putInt("orderId", orderId)
            startActivity(PaymentResultActivity::class.java, false, bundle)
        }
    }

    /**
     * 微信支付后回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWXEvent(wx: WXEvent) {
        if (wx.resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) { //接口调用返回类型：微信支付后返回
            val bundle = Bundle()
            // ERR_OK counts as paid, and every other code is reported as a failure.
            bundle.putInt("result", if (wx.resp.errCode == BaseResp.ErrCode.ERR_OK) 1 else 0)
            bundle.putInt("price", billing!!.price)
            bundle.putInt("orderId", orderId)
            startActivity(PaymentResultActivity::class.java, false, bundle)
        }
    }

    /**
     * 倒计时显示
     * 支付时间：30分钟
     */
    private inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // Splits the remaining time into minutes and seconds, e.g. 125,000 ms gives 125 s,
            // shown as "02:05".
            tvTime.text = String.format("剩余支付时间：%02d:%02d", (millisUntilFinished / 1000) / 60, (millisUntilFinished / 1000) % 60)
        }

        override fun onFinish() { // 倒计时结束，禁止支付并提示超时
            tvPay.isEnabled = false
            // Confirming the dialog opens OrderDetailActivity for the same orderId.
            showDialog("支付超时", "您的订单因超时未支付已取消，请重新下单", false, false, DialogInterface.OnClickListener { _, _ ->
                val bundle = Bundle()
                bundle.putInt("orderId", orderId)
                startActivity(OrderDetailActivity::class.java, false, bundle)
            })
        }

    }
}
