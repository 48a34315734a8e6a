/*
 * Shows the outcome of a recovery or reset, choosing the title, message and buttons from the type
 * extra (0 if absent). Only type 0 shows the finish button, which posts a RetrieveEvent on the
 * default EventBus and closes this screen.
 */
package com.mibelix.xideguo.activity

import android.view.View

import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.eventbus.RetrieveEvent

import kotlinx.android.synthetic.main.activity_retrieve_success.*

import org.greenrobot.eventbus.EventBus

class RetrieveSuccessActivity : BaseActivity() {
    override fun getLayout(): Int {
        return R.layout.activity_retrieve_success
    }

    override fun loadData() {
        val type = intent.getIntExtra("type", 0)
        ivBack.visibility = if (type == 0) View.GONE else View.VISIBLE
        tvTitle.text = if (type == 0) "找回密码" else "重置密码"
        tvResult.text = if (type == 0) "找回密码成功！" else "修改密码成功！"
        tvFinish.visibility = if (type == 0) View.VISIBLE else View.GONE
        tvFinish.setOnClickListener {
            EventBus.getDefault().post(RetrieveEvent())
            finish()
        }
    }
}
