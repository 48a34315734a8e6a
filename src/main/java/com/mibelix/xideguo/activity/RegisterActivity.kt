/*
 * Drives a registration screen where a phone number, a verification code and a password are
 * entered and then posted to the server. Each text field and the agreement checkbox sets its own
 * boolean flag on every change and calls update, which enables the next button only when all four
 * flags are true. A successful code request starts a countdown that keeps the code button
 * disabled. The next button re-checks the fields and, if they pass, posts the registration and
 * opens the completion screen on success.
 */
package com.mibelix.xideguo.activity

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan

import androidx.core.content.ContextCompat

import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonUtil
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp

import kotlinx.android.synthetic.main.activity_register.*

import java.util.HashMap

class RegisterActivity : BaseActivity() {

    /**
     * Created in loadData and started only after a successful code request.
     */
    private var timeCount : TimeCount? = null
    /**
     * Each flag holds the latest result of one field's check, starts false, and is read only by
     * update.
     */
    private var phoneEnable = false
    private var codeEnable = false
    private var passwordEnable = false
    private var agree = false

    override fun getLayout() : Int {
        return R.layout.activity_register
    }

    override fun loadData() {
        // The total length comes from CommonUtil.waitTime, and the 1000 ms interval makes onTick
        // fire about once per second.
        timeCount = TimeCount(CommonUtil.waitTime, 1000)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a running countdown so its callbacks no longer touch tvCode after the screen is
        // destroyed.
        timeCount?.cancel()
    }

    private inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        //参数依次为总时长,和计时的时间间隔
        override fun onFinish() {
            //计时完毕时触发
            tvCode.isEnabled = true
            tvCode.text = "获取验证码"
            tvCode.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.colorPrimary))
        }

        override fun onTick(millisUntilFinished : Long) {
            //计时过程显示
            tvCode.isEnabled = false
            // Integer division drops the remainder, so 59400 ms left shows as 59s.
            tvCode.text = String.format("%ss", millisUntilFinished / 1000)
            tvCode.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.nine))
        }
    }

    private fun initView() {
        tvTitle.text = "注册"
        etPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only the length is checked here, so any 11 characters count; CommonUtil.isPhone
                // checks the format only on click.
                phoneEnable = s.length == 11
                update()
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        etCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // True from four characters on, so a three-character code keeps next disabled.
                codeEnable = s.length > 3
                update()
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The range is inclusive, so 6 and 16 characters pass while 5 or 17 fail.
                passwordEnable = s.length in 6..16
                update()
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        cbAgree.setOnCheckedChangeListener { _, isChecked ->
            agree = isChecked
            update()
        }

        tvCode.setOnClickListener {
            val phone = etPhone.text.toString()
            // Branches are tried in order, so an empty phone is reported before its format is
            // checked, and send runs only when both checks pass.
            when {
                phone.isEmpty() -> showToast("手机号不能为空")
                !CommonUtil.isPhone(phone) -> showToast("手机号格式不对")
                else -> send(phone)
            }
        }

        cbVisible.setOnCheckedChangeListener { _, isChecked ->
            etPassword.transformationMethod = if(isChecked) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
            // Swapping the transformation method can move the cursor, so it is put back after the
            // last character.
            etPassword.setSelection(etPassword.text.length)
        }

        tvProtocol.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("url", "http://agreement.example/text/userAgreement.html")
            startActivity(WebActivity::class.java, false, bundle)
        }

        tvNext.setOnClickListener {
            val phone = etPhone.text.toString()
            // Stops at the first failed condition, so each tap shows at most one toast.
            when {
                phone.isEmpty() -> showToast("手机号不能为空")
                !CommonUtil.isPhone(phone) -> showToast("手机号格式不对")
                etCode.text.toString().isEmpty() -> showToast("验证码不能为空")
                etPassword.text.toString().isEmpty() -> showToast("密码不能为空")
                !cbAgree.isChecked -> showToast("需同意用户服务协议")
                else -> register(phone, etCode.text.toString(), etPassword.text.toString())
            }
        }
        val content = "已有账号？立即登录"
        val lastIndexOf = content.lastIndexOf("登")
        val style = SpannableStringBuilder(content)
        // With this text lastIndexOf returns 7 of length 9, so characters 0 to 6 get the dark gray
        // and the last two get the red accent.
        style.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, lastIndexOf, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        style.setSpan(ForegroundColorSpan(Color.parseColor("#AE252F")), lastIndexOf, content.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        tvLogin.text = style
        tvLogin.setOnClickListener { startActivity(LoginActivity::class.java) }
    }

    private fun update() {
        // Called after every flag change, so any single false flag disables the button.
        tvNext.isEnabled = phoneEnable && codeEnable && passwordEnable && agree
    }

    private fun send(phone : String) {
        val map = HashMap<String, String>()
        map["phone"] = phone
        map["url"] = "/api/user/phoneRegistered"
        PostOkHttp(this, Api.send, map).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                showToast("验证码发送成功")
                // The countdown starts only after the server reports success, so tvCode stays
                // enabled while the request is pending; after that, onTick keeps it disabled until
                // onFinish.
                timeCount!!.start()
            }
        })
    }

    private fun register(phone: String, code: String, password: String) {
        val map = HashMap<String, String>()
        map["phone"] = phone
        map["code"] = code
        map["password"] = password

        PostOkHttp(this, Api.register, map).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // Only onSuccess is overridden, so this listener adds no handling of its own for a
                // failed request.
                startActivity(CompleteActivity::class.java)
            }
        })
    }
}
