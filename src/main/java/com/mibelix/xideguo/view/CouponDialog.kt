/*
 * Shows one coupon in a full-screen translucent dialog: onCreate inflates the layout, makes the
 * status bar translucent, loads the cover image, and fills price, minimum spend, description and
 * expiry from the bean, and tapping the close view dismisses it.
 */
package com.mibelix.xideguo.view

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.ImageLoadUtil
import com.mibelix.xideguo.base.TimeUtil
import com.mibelix.xideguo.bean.CouponBean
import com.mibelix.xideguo.http.Api
import kotlinx.android.synthetic.main.dialog_coupon.*

class CouponDialog(context:Context, private val coupon: CouponBean):Dialog(context,
    android.R.style.Theme_Translucent){

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_coupon)
        setImmersionStatus()
        ImageLoadUtil.display(context,Api.pictureUrl+coupon.cover.url,ivCoupon)
        // Amounts are stored in hundredths, so 1250 is shown as ￥12.50.
        tvPrice.text=String.format("￥%.2f",coupon.price/100.0f)
        tvCondition.text=String.format("满￥%.2f可用",coupon.conditions/100.0f)
        tvName.text=coupon.description
        // end is read as epoch milliseconds and only the date part is shown.
        tvPeriod.text=String.format("有效期至%s",TimeUtil.millis2String(coupon.end,"yyyy-MM-dd"))
        vClose.setOnClickListener {
            dismiss()
        }
    }

    // Translucent status bar on KitKat and later
    private fun setImmersionStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window!!.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }
}
