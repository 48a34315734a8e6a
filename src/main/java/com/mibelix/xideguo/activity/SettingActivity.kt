/*
 * Settings screen that shows the image cache size with a clear action, opens the about and
 * feedback screens, and logs out. Logging out resets the stored login flag and profile fields,
 * sends a logout request, and restarts HomeActivity in a fresh task.
 */
package com.mibelix.xideguo.activity

import android.content.Intent
import android.os.Handler

import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.SPUtil
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import com.mibelix.xideguo.util.GlideCacheUtil

import kotlinx.android.synthetic.main.activity_setting.*

/**
 * 设置
 */
class SettingActivity : BaseActivity() {

    override fun getLayout(): Int = R.layout.activity_setting

    override fun loadData() {
        initView()
    }

    private fun initView() {
        tvTitle.text = "设置"
        tvSize.text = GlideCacheUtil().getCacheSize(this)
        tvClear.setOnClickListener {
            GlideCacheUtil().clearImageAllCache(this)
            // The label is read again after a 100 ms delay on the main thread, rather than right
            // after the clear call.
            Handler().postDelayed({ tvSize.text = GlideCacheUtil().getCacheSize(this) }, 100)
        }
        tvAbout.setOnClickListener { startActivity(AboutUsActivity::class.java) }
        tvFeedback.setOnClickListener { startActivity(FeedbackActivity::class.java) }
        tvLogout.setOnClickListener {
            SPUtil.setBoolean("isLogin", false)
            SPUtil.setString("avatar", "")
            SPUtil.setString("nickname", "")
            SPUtil.setString("phone", "")

            logout()

            val intent = Intent(this@SettingActivity, HomeActivity::class.java).apply {
                // NEW_TASK together with CLEAR_TASK finishes every activity in the existing task,
                // this one included, so Back cannot return to logged-in screens.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
        }
    }

    /**
     * 退出登录
     */
    private fun logout() {
        // No parameters and no listener are passed. Local login state is already cleared before
        // this call, so nothing waits on the reply.
        PostOkHttp(this, Api.logout, null).post(null)
    }
}
