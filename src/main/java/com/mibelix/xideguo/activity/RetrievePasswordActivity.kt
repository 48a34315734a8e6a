/*
 * Runs a screen that lets a user recover or reset their password with a phone number and a texted
 * code. Each field's watcher rewrites one validity flag on every edit, and update() enables the
 * finish button only when all three flags are true. The code button posts the phone to Api.send,
 * and on success it starts a countdown that locks the button until the countdown ends. The finish
 * button posts phone, code and password to Api.reset, and on success it opens
 * RetrieveSuccessActivity.
 */
package com.mibelix.xideguo.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonUtil
import com.mibelix.xideguo.base.SPUtil
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp

import kotlinx.android.synthetic.main.activity_retrieve_password.*

import java.util.HashMap

class RetrievePasswordActivity : BaseActivity() {

    /**
     * Read from the intent extra "type" and defaults to 0. With 0 the user types the phone; any
     * other value prefills the phone and locks the field. The value is passed on to the success
     * screen.
     */
    private var type = 0
    /**
     * These three flags are combined by update(). Each one changes only in its own field's
     * watcher, except the prefill branch below.
     */
    private var phoneEnable = false
    private var codeEnable = false
    private var passwordEnable = false
    /**
     * Created in loadData before initView wires the buttons, so send's callback has a timer to
     * start. It is cancelled in onDestroy so ticks stop changing views after the screen is gone.
     */
    private var timeCount: TimeCount?=null

    override fun getLayout(): Int {
        return R.layout.activity_retrieve_password
    }

    override fun loadData() {
        timeCount= TimeCount(CommonUtil.waitTime,1000)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        timeCount?.cancel()
    }

    private fun initView() {
        type = intent.getIntExtra("type", 0)
        val title = findViewById<TextView>(R.id.tvTitle)
        title.text = if (type == 0) "找回密码" else "重置密码"
        etPhone.isEnabled = type == 0
        // The watchers are attached after this block, so this setText does not reach them. That is
        // why phoneEnable has to be set here by hand.
        if (type != 0) {
            etPhone.setText(SPUtil.getString("phone"))
            phoneEnable = true
        }
        etPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only exactly 11 characters count; 10 or 12 leave the finish button disabled.
                phoneEnable = s.length == 11
                update()
            }
        })
        etCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Four or more characters count, e.g. "1234" passes and "123" does not.
                codeEnable = s.length > 3
                update()
            }
        })
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The range is inclusive: lengths 6 and 16 pass, while 5 and 17 fail.
                passwordEnable = s.length in 6..16
                update()
            }
        })
        tvCode.setOnClickListener {
            val phone = etPhone.text.toString()
            // Only emptiness is checked, so a code can be requested for a phone of any length.
            if (phone.isEmpty()) {
                showToast("手机号不能为空")
                return@setOnClickListener
            }
            send(phone)
        }
        cbVisible.setOnCheckedChangeListener { _, visible ->
            etPassword.transformationMethod = if (visible) {
                HideReturnsTransformationMethod.getInstance()
            } else {
                PasswordTransformationMethod.getInstance()
            }
            // Places the cursor at the end of the password after the display changes.
            etPassword.setSelection(etPassword.text.length)
        }
        tvFinish.setOnClickListener {
            val phone = etPhone.text.toString()
            // These empty checks sit behind the enabled state, which already requires the stricter
            // lengths above.
            if (phone.isEmpty()) {
                showToast("手机号不能为空")
                return@setOnClickListener
            }
            val code = etCode.text.toString()
            if (code.isEmpty()) {
                showToast("验证码不能为空")
                return@setOnClickListener
            }
            val password = etPassword.text.toString()
            if (password.isEmpty()) {
                showToast("密码不能为空")
                return@setOnClickListener
            }
            reset(phone, code, password)
        }
    }

    private fun update() {
        tvFinish.isEnabled = phoneEnable && codeEnable && passwordEnable
    }

    private fun send(phone: String) {
        val params = HashMap<String, String>()
        params["phone"] = phone
        params["url"] = "/api/user/resetPasswordByPhone"
        PostOkHttp(this, Api.send, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                showToast("验证码发送成功")
                // The countdown starts only after the server answers with success, so a failed
                // request leaves the code button clickable.
                timeCount!!.start()
            }
        })
    }

    private fun reset(phone: String, code: String, password: String) {
        val params = HashMap<String, String>()
        params["phone"] = phone
        params["code"] = code
        params["password"] = password
        PostOkHttp(this, Api.reset, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                val bundle = Bundle()
                // Passes the same type on so the success screen picks matching texts and buttons.
                bundle.putInt("type", type)
                startActivity(RetrieveSuccessActivity::class.java, true, bundle)
            }
        })
    }

    /**
     * onTick keeps the code button disabled and greyed while the countdown runs. onFinish
     * re-enables it and restores its label and colour.
     */
    private inner class TimeCount(millisInFuture:Long, countDownInterval:Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished:Long) {
            tvCode.isEnabled = false
            // Shows whole seconds by integer division, e.g. 59999 ms left shows "59s".
            tvCode.text = String.format("%ss", millisUntilFinished / 1000)
            tvCode.setTextColor(ContextCompat.getColor(this@RetrievePasswordActivity,R.color.nine))
        }

        override fun onFinish() {
            tvCode.isEnabled = true
            tvCode.text = "获取验证码"
            tvCode.setTextColor(ContextCompat.getColor(this@RetrievePasswordActivity,R.color.colorPrimary))
        }
    }

}
