/*
 * Password login screen. Two text watchers track whether the phone has exactly 11 characters and
 * the password 6 to 16, and update enables the login button only when both hold. A click
 * re-validates the input, then login posts the credentials. On success login saves the phone and
 * calls my, which loads the profile and either opens CompleteActivity or saves the profile and
 * routes by the "source" extra.
 */
package com.mibelix.xideguo.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonUtil
import com.mibelix.xideguo.base.SPUtil
import com.mibelix.xideguo.eventbus.LoginEvent
import com.mibelix.xideguo.eventbus.RetrieveEvent
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * 登录
 */
class LoginActivity : BaseActivity() {

    /**
     * Set by the phone watcher. Together with passwordEnable, it is the only input to update.
     */
    private var phoneEnable = false
    private var passwordEnable = false

    override fun getLayout(): Int {
        return R.layout.activity_login
    }

    override fun loadData() {
        EventBus.getDefault().register(this)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        tvTitle.text = "登陆"

        etPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Counts characters, not digits, so any 11-character string enables this flag; the
                // format check happens only on click.
                phoneEnable = s.length == 11
                update()
            }
        })
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // 6~16位
                passwordEnable = s.length in 6..16
                update()
            }
        })
        tvForgetPassword.setOnClickListener {
            startActivity(RetrievePasswordActivity::class.java)
        }
        tvLogin.setOnClickListener {
            // The click adds checks beyond the length gate: empty phone, then CommonUtil.isPhone,
            // then empty password. Each failure stops with a toast before any request is sent.
            val phone = etPhone.text.toString()
            if (phone.isEmpty()) {
                showToast("手机号不能为空")
                return@setOnClickListener
            }
            if (!CommonUtil.isPhone(phone)) {
                showToast("手机号格式不对")
                return@setOnClickListener
            }

            val password = etPassword.text.toString()
            if (password.isEmpty()) {
                showToast("密码不能为空")
                return@setOnClickListener
            }

            login(phone, password)
        }
    }

    /**
     * 修改"登陆"按钮样式
     */
    private fun update() {
        // Example: an 11-character phone and a 5-character password give false, so the button
        // stays disabled until a sixth password character is typed.
        tvLogin.isEnabled = (phoneEnable && passwordEnable)
    }

    /**
     * 登陆
     *
     * @param phone 手机号
     * @param password 密码
     */
    private fun login(phone: String, password: String) {
        val map = HashMap<String, String>()
        map["username"] = phone
        map["password"] = password
        map["remember-me"] = "on"

        PostOkHttp(this, Api.login, map).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // Stored before the profile call, so the phone is kept even if my then routes to
                // CompleteActivity.
                SPUtil.setString("phone", phone)

                my()
            }
        })
    }

    /**
     * 获取用户信息
     */
    private fun my() {
        val map = HashMap<String, String>()
        map["add_"] = "photo"

        PostOkHttp(this, Api.my, map).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                val jsonObject = JSONArray(data).getJSONObject(0)

                // The reply's first array element is the profile. Without a nickname it goes to
                // CompleteActivity and isLogin is not set.
                if (!jsonObject.has("nick")) {
                    startActivity(CompleteActivity::class.java)
                } else {
                    SPUtil.setBoolean("isLogin", true)

                    if (jsonObject.has("photo")) {
                        val json = JSONObject(jsonObject.getString("photo"))
                        var url = json.getString("url")
                        // Same url handling as in HomeActivity.wx: paths starting with
                        // "/uploadFiles" are prefixed with Api.pictureUrl.
                        if (url.startsWith("/uploadFiles")) {
                            url = Api.pictureUrl + url
                        }

                        SPUtil.setString("avatar", url)
                    }

                    val nick = jsonObject.getString("nick")
                    SPUtil.setString("nickname", nick ?: "")

                    val source = intent.getStringExtra("source")
                    // An empty source opens MainActivity with default options. "payment" posts
                    // LoginEvent, which HomeActivity closes on, then finishes this screen. Any
                    // other value, including a missing extra read as null, opens MainActivity with
                    // the source forwarded.
                    when (source) {
                        "" -> {
                            startActivity(MainActivity::class.java)
                        }
                        "payment" -> {
                            // 发布EventBus
                            EventBus.getDefault().post(LoginEvent(source))
                            finish()
                        }
                        else -> {
                            val bundle = Bundle()
                            bundle.putString("source", source)

                            startActivity(MainActivity::class.java, true, bundle)
                        }
                    }
                }
            }
        })
    }

    /***************************** 以下是EventBus回调 *****************************/

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRetrieveEvent(retrieveEvent: RetrieveEvent) {
        // Clearing the field also fires the password watcher with length 0, which resets
        // passwordEnable and disables the login button.
        etPassword.setText("")
    }
}
