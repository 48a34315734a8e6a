/*
 * Binds a phone number to the account in three steps: the user requests an SMS code with send,
 * submits phone and code with phone, and then my fetches the profile and opens MainActivity. Two
 * text watchers keep phoneEnable and codeEnable current, and update combines them to enable the
 * finish button. A TimeCount countdown starts only after the code request succeeds. While it runs
 * it disables the code button and shows the seconds left, and onDestroy cancels it. The profile
 * step writes the login flag, avatar, nickname and phone to SPUtil before switching screens.
 */
package com.mibelix.xideguo.activity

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

import org.json.JSONArray
import org.json.JSONObject

/**
 * 手机号绑定
 */
class PhoneActivity : BaseActivity() {

    /**
     * Set by the phone watcher and true only when the text is exactly 11 characters long; digits
     * are not checked, so 10 characters gives false.
     */
    private var phoneEnable = false
    /**
     * True once the code field holds 4 or more characters, since the watcher tests for a length
     * greater than 3.
     */
    private var codeEnable = false
    /**
     * Nullable so that the cancel in onDestroy is skipped if loadData never created the timer.
     */
    private var timeCount: TimeCount? = null

    override fun getLayout() = R.layout.activity_phone

    override fun loadData() {
        // Runs for CommonUtil.waitTime milliseconds and ticks every 1000 ms. It is built before
        // initView, so the success callback in send can start it through the non-null assertion.
        timeCount = TimeCount(CommonUtil.waitTime, 1000)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any pending ticks so onTick and onFinish no longer touch this activity's views
        // after it is destroyed.
        timeCount?.cancel()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = "绑定手机号"
        findViewById<EditText>(R.id.etPhone).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                phoneEnable = s.length == 11
                update()
            }
        })
        findViewById<EditText>(R.id.etCode).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                codeEnable = s.length > 3
                update()
            }
        })
        // The code button checks only that the phone field is not empty, not that it has 11
        // characters, so send can receive a shorter number.
        findViewById<TextView>(R.id.tvCode).setOnClickListener {
            val phone = findViewById<EditText>(R.id.etPhone).text.toString()
            if (phone.isEmpty()) {
                showToast("手机号不能为空")
                return@setOnClickListener
            }
            send(phone)
        }
        findViewById<TextView>(R.id.tvFinish).setOnClickListener {
            val phone = findViewById<EditText>(R.id.etPhone).text.toString()
            if (phone.isEmpty()) {
                showToast("手机号不能为空")
                return@setOnClickListener
            }
            val code = findViewById<EditText>(R.id.etCode).text.toString()
            if (code.isEmpty()) {
                showToast("验证码不能为空")
                return@setOnClickListener
            }
            phone(phone, code)
        }
    }

    /**
     * 下一步ui状态
     */
    private fun update() {
        // Runs after every keystroke in either field; both flags must hold for the finish button
        // to be enabled.
        findViewById<TextView>(R.id.tvFinish).isEnabled = phoneEnable && codeEnable
    }

    /**
     * 发送短信验证码
     */
    private fun send(phone: String) {
        val params = HashMap<String, String>()
        params["phone"] = phone
        // The bind path is sent to Api.send as a parameter alongside the phone number.
        params["url"] = "/api/user/bindPhone"
        PostOkHttp(this, Api.send, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                showToast("验证码发送成功")
                // The countdown starts only after the server reports success, so a failed request
                // leaves the button clickable.
                timeCount!!.start()
            }
        })
    }

    /**
     * 验证
     */
    private fun phone(phone: String, code: String) {
        val params = HashMap<String, String>()
        params["phone"] = phone
        params["code"] = code
        // The response body is ignored; success alone triggers the profile fetch in my.
        PostOkHttp(this, Api.phone, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                my()
            }
        })
    }

    /**
     * 获取个人信息
     */
    private fun my() {
        val params = HashMap<String, String>()
        params["add_"] = "photo"
        PostOkHttp(this, Api.my, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // Expects a JSON array whose first element is the user object; an empty array
                // makes getJSONObject(0) throw.
                val jsonArray = JSONArray(data)
                val jsonObject = jsonArray.getJSONObject(0)
                SPUtil.setBoolean("isLogin", true)
                if (jsonObject.has("photo")) {
                    // The photo field holds a JSON object encoded as a string, so it is parsed a
                    // second time.
                    val photo = JSONObject(jsonObject.getString("photo"))
                    var path = photo.getString("url")
                    // Relative upload paths get the picture host prepared, for example
                    // "/uploadFiles/a.jpg" becomes Api.pictureUrl + "/uploadFiles/a.jpg"; any
                    // other value is stored unchanged.
                    if (path.startsWith("/uploadFiles")) {
                        path = Api.pictureUrl + path
                    }
                    SPUtil.setString("avatar", path)
                }
                SPUtil.setString("nickname", jsonObject.getString("nick"))
                SPUtil.setString("phone", jsonObject.getString("phone"))

                startActivity(MainActivity::class.java, true)
            }
        })
    }

    /**
     * An inner class so it can call the activity's findViewById and use this@PhoneActivity as the
     * color context.
     */
    internal inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onFinish() {
            // Restores the clickable state, label and primary color once the wait has elapsed.
            findViewById<TextView>(R.id.tvCode).isEnabled = true
            findViewById<TextView>(R.id.tvCode).text = "获取验证码"
            findViewById<TextView>(R.id.tvCode).setTextColor(ContextCompat.getColor(this@PhoneActivity, R.color.colorPrimary))
        }

        override fun onTick(millisUntilFinished: Long) {
            findViewById<TextView>(R.id.tvCode).isEnabled = false
            // Integer division gives whole seconds, so 59500 ms left shows "59s".
            findViewById<TextView>(R.id.tvCode).text = String.format("%ss", millisUntilFinished / 1000)
            findViewById<TextView>(R.id.tvCode).setTextColor(ContextCompat.getColor(this@PhoneActivity, R.color.nine))
        }
    }
}
