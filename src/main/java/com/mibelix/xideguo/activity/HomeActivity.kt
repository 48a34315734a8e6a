/*
 * Entry screen that offers password login, registration, WeChat login and guest access to
 * MainActivity. The WeChat button marks a pending login in SPUtil and sends an auth request. The
 * reply arrives over EventBus in onWXEvent, which hands the code to wx. wx then either sends the
 * user to PhoneActivity or stores the profile and opens MainActivity. Any posted LoginEvent closes
 * this screen.
 */
package com.mibelix.xideguo.activity

import android.os.Bundle
import android.view.View
import com.orhanobut.logger.Logger
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonUtil
import com.mibelix.xideguo.base.SPUtil
import com.mibelix.xideguo.eventbus.LoginEvent
import com.mibelix.xideguo.eventbus.WXEvent
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import kotlinx.android.synthetic.main.activity_home.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * 首页
 */
class HomeActivity : BaseActivity() {

    override fun getLayout(): Int {
        return R.layout.activity_home
    }

    override fun loadData() {
        // Needed for onWXEvent and onLoginEvent to be delivered. It pairs with the unregister in
        // onDestroy; without that, the bus would keep a reference to the destroyed activity.
        EventBus.getDefault().register(this)

        tvLogin.setOnClickListener {
            val bundle = Bundle()
            // Forwards this screen's own "source" extra, because LoginActivity chooses where to go
            // after login from it.
            bundle.putString("source", intent.getStringExtra("source"))

            startActivity(LoginActivity::class.java, false, bundle)
        }
        tvRegister.setOnClickListener {
            startActivity(RegisterActivity::class.java)
        }
        ivWechat.setOnClickListener {
            // Set before the request so that onWXEvent recognises the later reply as belonging to
            // this login.
            SPUtil.setString("wechat", "login")

            val api = WXAPIFactory.createWXAPI(this, null)
            api.registerApp(CommonUtil.wechatAppId)

            if (!api.isWXAppInstalled) {
                showToast("您还未安装微信客户端")
                return@setOnClickListener
            }

            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "diandi_wx_login"
            api.sendReq(req)
        }
        tvTourist.setOnClickListener {
            startActivity(MainActivity::class.java, true)
        }
    }

    override fun onResume() {
        super.onResume()

        // 全面屏导航栏（布局可以到导航栏下面）
        val decorView = window.decorView
        // Applied again on every resume, so the full-screen flags are restored whenever the
        // activity returns to the foreground.
        decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /***************************** 以下是EventBus回调 *****************************/

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWXEvent(wxEvent: WXEvent) {
        // Both the SDK and the login flow share this event, so it acts only when the "wechat" flag
        // marks a login request and the response is an auth reply.
        if (SPUtil.getString("wechat") == "login" && wxEvent.resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            // Only cancel and success are handled; any other error code leads to no action here.
            when (wxEvent.resp.errCode) {
                BaseResp.ErrCode.ERR_USER_CANCEL -> showToast("取消")
                BaseResp.ErrCode.ERR_OK -> {
                    Logger.e("为什么会跑2次")
                    // The cast holds because the guard above accepts only COMMAND_SENDAUTH
                    // responses.
                    val code = (wxEvent.resp as SendAuth.Resp).code
                    wx(code)
                }
            }
        }
    }

    /**
     * 用微信登录
     */
    private fun wx(code: String){
        // Besides the code, the request carries the same "add_" and "remember-me" fields that
        // LoginActivity sends.
        val map = HashMap<String, String>()
        map["code"] = code
        map["add_"] = "photo"
        map["remember-me"] = "on"

        PostOkHttp(this, Api.wx, map).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // The reply is a JSON array and only its first object is read, so an empty array
                // throws here.
                val jsonObject = JSONArray(data).getJSONObject(0)

                // An account without a phone goes to PhoneActivity, and isLogin stays unset.
                // Otherwise "nick" and "phone" must both exist, since getString throws when a key
                // is missing.
                if (!jsonObject.has("phone")) {
                    startActivity(PhoneActivity::class.java)
                } else {
                    SPUtil.setBoolean("isLogin", true)

                    if (jsonObject.has("photo")) {
                        val json = JSONObject(jsonObject.getString("photo"))
                        var url = json.getString("url")
                        // Relative upload paths get the picture host prepended, e.g.
                        // "/uploadFiles/a.jpg" becomes Api.pictureUrl + "/uploadFiles/a.jpg". Any
                        // other url is stored unchanged.
                        if (url.startsWith("/uploadFiles")) {
                            url = Api.pictureUrl + url
                        }

                        SPUtil.setString("avatar", url)
                    }

                    val nick = jsonObject.getString("nick")
                    SPUtil.setString("nickname", nick)

                    val phone = jsonObject.getString("phone")
                    SPUtil.setString("phone", phone)

                    startActivity(MainActivity::class.java, true)
                }
            }
        })
    }

    /**
     * Closes this screen once a login elsewhere posts LoginEvent, whatever its source value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(loginEvent: LoginEvent) {
        finish()
    }
}
