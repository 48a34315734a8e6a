/*
 * Runs the change-phone flow: the user asks for one code for the current number and another for
 * the new number, types both codes, then submits. Three flags set by the text watchers feed
 * update(), which enables the finish button only when all three inputs pass their length checks.
 * Each successful send starts its own countdown, which locks and relabels the matching code button
 * until it ends. The timers are built in loadData, so they must exist before any send succeeds,
 * and they are cancelled in onDestroy. A successful change clears the stored login data and
 * restarts HomeActivity in a fresh task.
 */
package com.mibelix.xideguo.activity

import android.content.Intent
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonUtil
import com.mibelix.xideguo.base.SPUtil
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp

class ChangePhoneActivity : BaseActivity() {

    /**
     * Countdown for the old-number code button; stays null until loadData runs.
     */
    private var timeCount: TimeCount? = null
    private var timeNewCount: TimeNewCount? = null
    /**
     * Set by the old-code watcher; read only by update().
     */
    private var codeEnable = false
    private var phoneNewEnable = false
    /**
     * Set by the new-code watcher; read only by update().
     */
    private var codeNewEnable = false

    override fun getLayout(): Int {
        return R.layout.activity_change_phone
    }

    override fun loadData() {
        // Both timers run for CommonUtil.waitTime milliseconds and tick once per second.
        this.timeCount = TimeCount(CommonUtil.waitTime, 1000)
        this.timeNewCount = TimeNewCount(CommonUtil.waitTime, 1000)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks from touching this screen's views after it is destroyed.
        timeCount?.cancel()
        timeNewCount?.cancel()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = "改绑手机号"
        // Prefills the old number from the stored "phone" value, but the field stays editable.
        findViewById<EditText>(R.id.etPhone).setText(SPUtil.getString("phone"))
        findViewById<EditText>(R.id.etCode).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // More than 3 means at least 4 characters; "123" keeps the button disabled.
                codeEnable = s.length > 3
                update()
            }

        })
        findViewById<EditText>(R.id.etNewPhone).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Exactly 11 characters: 10 or 12 both leave the button disabled.
                phoneNewEnable = s.length == 11
                update()
            }

        })
        findViewById<EditText>(R.id.etNewCode).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                codeNewEnable = s.length > 3
                update()
            }

        })

        findViewById<TextView>(R.id.tvCode).setOnClickListener {
            // Reads the field as it is now, so an edited old number is the one that gets the code.
            val phone = findViewById<EditText>(R.id.etPhone).text.toString()
            if (phone.isEmpty()) {
                showToast("手机号不能为空")
                return@setOnClickListener
            }
            // Type 0 makes send start timeCount, which drives tvCode.
            send(phone, 0)
        }
        findViewById<TextView>(R.id.tvNewCode).setOnClickListener {
            val phone = findViewById<EditText>(R.id.etNewPhone).text.toString()
            if (phone.isEmpty()) {
                showToast("手机号不能为空")
                return@setOnClickListener
            }
            send(phone, 1)
        }
        // Rechecks all four fields for emptiness in order and shows only the first missing one.
        findViewById<TextView>(R.id.tvFinish).setOnClickListener {
            val oldPhone = findViewById<EditText>(R.id.etPhone).text.toString()
            if (oldPhone.isEmpty()) {
                showToast("原手机号不能为空")
                return@setOnClickListener
            }

            val code = findViewById<EditText>(R.id.etCode).text.toString()
            if (code.isEmpty()) {
                showToast("验证码不能为空")
                return@setOnClickListener
            }

            val phone = findViewById<EditText>(R.id.etNewPhone).text.toString()
            if (phone.isEmpty()) {
                showToast("新手机号不能为空")
                return@setOnClickListener
            }

            val codeNew = findViewById<EditText>(R.id.etNewCode).text.toString()
            if (codeNew.isEmpty()) {
                showToast("验证码不能为空")
                return@setOnClickListener
            }

            change(code, phone, codeNew)
        }
    }

    private fun update() {
        // All three flags must hold. With codes "1234" and "5678" and an 11-digit new number the
        // button is enabled; deleting one digit of the number disables it again.
        findViewById<TextView>(R.id.tvFinish).isEnabled = codeEnable && phoneNewEnable && codeNewEnable
    }

    /**
     * Type 0 starts the old-number countdown; any other value starts the new-number one.
     */
    private fun send(account: String, type: Int) {
        val params = HashMap<String, String>()
        params["phone"] = account
        // Both code requests carry the same url value; only the phone differs.
        params["url"] = "/api/user/changePhone"
        PostOkHttp(this, Api.send, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                showToast("验证码发送成功")
                if (type == 0) {
                    // The !! relies on loadData having built the timers. A timer starts only on
                    // success, so after a failed send the button stays clickable.
                    timeCount!!.start()
                } else {
                    timeNewCount!!.start()
                }
            }

        })
    }

    private fun change(code: String, phone: String, codeNew: String) {
        val params = HashMap<String, String>()
        params["old_code"] = code
        params["phone"] = phone
        params["new_code"] = codeNew
        PostOkHttp(this, Api.change, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                showToast("修改成功，请重新登录")
                // Clears the login flag and profile fields, so the next screen sees a logged-out
                // user.
                SPUtil.setBoolean("isLogin", false)
                SPUtil.setString("avatar", "")
                SPUtil.setString("nickname", "")
                SPUtil.setString("phone", "")
                val intent = Intent(this@ChangePhoneActivity, HomeActivity::class.java)
                // NEW_TASK with CLEAR_TASK removes this activity and everything under it, so Back
                // cannot return here.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }

        })
    }

    /**
     * Drives only tvCode; TimeNewCount does the same for tvNewCode.
     */
    private inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            findViewById<TextView>(R.id.tvCode).isEnabled = true
            findViewById<TextView>(R.id.tvCode).text = "获取验证码"
            findViewById<TextView>(R.id.tvCode).setTextColor(ContextCompat.getColor(this@ChangePhoneActivity, R.color.colorPrimary))
        }

        override fun onTick(millisUntilFinished: Long) {
            // The button stays disabled while ticking, so no new code can be requested
            // mid-countdown.
            findViewById<TextView>(R.id.tvCode).isEnabled = false
            // Integer division truncates: 59400 ms left shows as "59s".
            findViewById<TextView>(R.id.tvCode).text = "%ss".format(millisUntilFinished / 1000)
            findViewById<TextView>(R.id.tvCode).setTextColor(ContextCompat.getColor(this@ChangePhoneActivity, R.color.nine))
        }
    }

    private inner class TimeNewCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            findViewById<TextView>(R.id.tvNewCode).isEnabled = true
            findViewById<TextView>(R.id.tvNewCode).text = "获取验证码"
            findViewById<TextView>(R.id.tvNewCode).setTextColor(ContextCompat.getColor(this@ChangePhoneActivity, R.color.colorPrimary))
        }

        override fun onTick(millisUntilFinished: Long) {
            findViewById<TextView>(R.id.tvNewCode).isEnabled = false
            findViewById<TextView>(R.id.tvNewCode).text = "%ss".format(millisUntilFinished / 1000)
            findViewById<TextView>(R.id.tvNewCode).setTextColor(ContextCompat.getColor(this@ChangePhoneActivity, R.color.nine))
        }
    }
}
