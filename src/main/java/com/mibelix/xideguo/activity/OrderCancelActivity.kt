/*
 * Cancels an order using a reason the user types in. The reason is trimmed and must not be empty.
 * It is posted with the order id from the intent to Api.cancel, and on success an OrderCancelEvent
 * is broadcast and the screen closes.
 */
package com.mibelix.xideguo.activity

import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.eventbus.OrderCancelEvent
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import kotlinx.android.synthetic.main.activity_order_cancel.*
import org.greenrobot.eventbus.EventBus

class OrderCancelActivity : BaseActivity() {
    override fun getLayout() = R.layout.activity_order_cancel

    override fun loadData() {
        tvTitle.text = "取消订单"
        tvConfirm.setOnClickListener {
            var reason = etReason.text.toString()
            // After trimming, a reason made only of whitespace counts as empty and is refused.
            reason = reason.trim()
            if (reason.isEmpty()) {
                showToast("请输入您的取消原因")
                return@setOnClickListener
            }
            // A missing "orderId" extra gives 0, which is then sent as "0".
            cancel(intent.getIntExtra("orderId", 0), reason)
        }
    }

    private fun cancel(orderId: Int, reason: String) {
        val params = HashMap<String, String>()
        params["order_id"] = orderId.toString()
        params["reason"] = reason
        PostOkHttp(this, Api.cancel, params, false)
                .post(object : CallbackListener {
                    override fun onSuccess(data: String) {
                        // Posted before finish(), so listening screens can refresh the order's
                        // state; on failure the screen stays open.
                        EventBus.getDefault().post(OrderCancelEvent())
                        finish()
                    }
                })
    }
}
