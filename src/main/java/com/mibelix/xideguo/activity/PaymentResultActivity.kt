/*
 * Shows the payment outcome handed over by PaymentActivity. A result of 0 gives the failure title,
 * icon, text and colour, and any other value gives success. The amount is read from price in
 * hundredths. With the back arrow hidden, the finish button and the back key both open
 * MainActivity with the orderId.
 */
package com.mibelix.xideguo.activity

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import kotlinx.android.synthetic.main.activity_payment_result.*

/**
 * 支付结果页面
 */
class PaymentResultActivity : BaseActivity() {

    override fun getLayout(): Int {
        return R.layout.activity_payment_result
    }

    override fun loadData() {
        ivBack.visibility = View.GONE
        val result = intent.getIntExtra("result", 0)
        tvTitle.text = if (result == 0) "支付失败" else "支付成功"
        ivResult.setBackgroundResource(if (result == 0) R.drawable.payment_fail else R.drawable.payment_success)
        tvResult.text = if (result == 0) "支付失败!" else "支付成功!"
        tvResult.setTextColor(Color.parseColor(if (result == 0) "#AE252F" else "#4A90E2"))
        // A price of 1999 shows as "19.99元"; a missing extra shows 0.00.
        tvPrice.text = String.format("%.2f元", intent.getIntExtra("price", 0) / 100f)
        tvFinish.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("orderId", intent.getIntExtra("orderId", 0))
            startActivity(MainActivity::class.java, false, bundle)
        }
    }

    /**
     * 重写返回事件
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The back key is always consumed, so this screen never simply closes back into the
        // payment page.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first key-down acts, so key repeats and the key-up cannot open MainActivity
            // a second time.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                val bundle = Bundle()
                bundle.putInt("orderId", intent.getIntExtra("orderId", 0))
                startActivity(MainActivity::class.java, false, bundle)
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
