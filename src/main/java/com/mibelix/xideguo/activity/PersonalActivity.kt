/*
 * Shows and edits the signed-in user's profile: it loads nickname, phone and WeChat binding state
 * from the server, replaces the avatar, and binds or unbinds WeChat. Changing the avatar runs from
 * the picker result in onActivityResult to uploadFile, then save, which caches the URL in SPUtil
 * and broadcasts a UserEvent. Binding sets the "wechat" preference and sends a SendAuth request.
 * The reply comes back later as a WXEvent, and onWXEvent passes its code to bind. The wechat field
 * is set by my, bind and unbind, and it decides what the WeChat row does when tapped.
 */
package com.mibelix.xideguo.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonUtil
import com.mibelix.xideguo.base.ImageLoadUtil
import com.mibelix.xideguo.base.SPUtil
import com.mibelix.xideguo.bean.FileBean
import com.mibelix.xideguo.eventbus.UserEvent
import com.mibelix.xideguo.eventbus.WXEvent
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import com.mibelix.xideguo.http.PostOkHttpFile
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray

class PersonalActivity : BaseActivity() {

    /**
     * Mirrors the server's has_wx flag. It stays false until my() succeeds, so a tap on the WeChat
     * row before that starts the auth flow instead of offering unbind.
     */
    private var wechat = false

    override fun loadData() {
        // Registration must come before any WXEvent or UserEvent can arrive; the matching
        // unregister in onDestroy stops events reaching a destroyed activity.
        EventBus.getDefault().register(this)
        initView()
        my()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = "个人信息"

        // Holds the full avatar URL written by save(). An empty value falls back to the bundled
        // default drawable.
        val avatar = SPUtil.getString("avatar")
        if (avatar.isEmpty()) {
            ImageLoadUtil.display(this, R.drawable.default_avatar, findViewById(R.id.ivAvatar), true)
        } else {
            ImageLoadUtil.display(this, avatar, findViewById(R.id.ivAvatar), true)
        }

        findViewById<ImageView>(R.id.ivAvatar).setOnClickListener {
            // Picks one image, from the gallery or camera, and crops it to a square under a
            // circular overlay; the result returns through onActivityResult under CHOOSE_REQUEST.
            PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .selectionMode(PictureConfig.SINGLE)
                .isCamera(true)
                .enableCrop(true)
                .withAspectRatio(1, 1)
                .compress(true)
                .freeStyleCropEnabled(false)
                .circleDimmedLayer(true)
                .showCropFrame(false)
                .showCropGrid(false)
                .forResult(PictureConfig.CHOOSE_REQUEST)
        }

        findViewById<TextView>(R.id.tvNickname).setOnClickListener {
            startActivity(ModifyNicknameActivity::class.java)
        }

        findViewById<TextView>(R.id.tvPhone).setOnClickListener {
            startActivity(ChangePhoneActivity::class.java)
        }

        findViewById<TextView>(R.id.tvWechat).setOnClickListener {
            if (wechat) {
                showDialog("提示", "要解除与微信账号的绑定吗?", true, true,
                    DialogInterface.OnClickListener { _, _ ->
                        unbind()
                    })
            } else {
                // onWXEvent ignores SendAuth replies unless this preference reads "bind". It is
                // written before the install check, so it stays set even when WeChat is missing.
                SPUtil.setString("wechat", "bind")
                val iwxapi: IWXAPI = WXAPIFactory.createWXAPI(this, null)
                iwxapi.registerApp(CommonUtil.wechatAppId)
                if (!iwxapi.isWXAppInstalled) {
                    showToast("您还未安装微信客户端")
                    return@setOnClickListener
                }
                // sendReq returns no auth result here; the reply arrives asynchronously as a
                // WXEvent.
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "diandi_wx_login"
                iwxapi.sendReq(req)
            }
        }

        findViewById<TextView>(R.id.tvModifyPassword).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 1)
            startActivity(RetrievePasswordActivity::class.java, false, bundle)
        }
    }

    private fun my() {
        PostOkHttp(this, Api.my, null).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // Expects a JSON array whose first object holds the profile; a missing key makes
                // getString or getBoolean throw JSONException.
                val json = JSONArray(data)
                val jsonObject = json.getJSONObject(0)

                findViewById<TextView>(R.id.tvNickname).text = jsonObject.getString("nick")
                findViewById<TextView>(R.id.tvPhone).text = jsonObject.getString("phone")
                wechat = jsonObject.getBoolean("has_wx")
                findViewById<TextView>(R.id.tvWechat).text = if (wechat) "已绑定" else "未绑定"
            }
        })
    }

    /**
     * Sends the auth code from the SendAuth reply; wechat and the label flip to bound only in the
     * success callback.
     */
    private fun bind(code: String) {
        val map = HashMap<String, String>()
        map["code"] = code

        PostOkHttp(this, Api.bind, map).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                wechat = true
                findViewById<TextView>(R.id.tvWechat).text = "已绑定"
            }
        })
    }

    /**
     * Called from the confirm button of the unbind dialog.
     */
    fun unbind() {
        PostOkHttp(this, Api.unbind, null).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                wechat = false
                findViewById<TextView>(R.id.tvWechat).text = "未绑定"
            }
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null result Intent is ignored before resultCode or requestCode are looked at.
        if (data == null) return
        if (resultCode == RESULT_OK) {
            if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                // Single selection makes index 0 the only item, and cutPath is the cropped file;
                // !! throws if the library returns null.
                val result = PictureSelector.obtainMultipleResult(data)!![0]
                // The cropped image is previewed at once, before upload; if upload or save fails,
                // the preview stays but the cached avatar is unchanged.
                ImageLoadUtil.display(this, result.cutPath, findViewById(R.id.ivAvatar), true, 1)

                // 上传头像
                uploadFile(result)
            }
        }
    }

    private fun uploadFile(localMedia: LocalMedia) {
        val map = HashMap<String, String>()
        map["name"] = "avatar"

        val list = ArrayList<FileBean>()
        val path = localMedia.cutPath
        // Takes the text after the last slash, e.g. "/a/b/crop_1.jpg" gives "crop_1.jpg"; with no
        // slash, -1 + 1 = 0 keeps the whole path.
        val fileName = path.substring(path.lastIndexOf("/") + 1, path.length)
        val file = File(path)
        list.add(FileBean("file", fileName, file))

        PostOkHttpFile(this, list, Api.upload, map,true,"正在上传头像...").post(object : CallbackListener {
            override fun onSuccess(data: String) {
                val jsonArray = JSONArray(data)
                val jsonObject = jsonArray.getJSONObject(0)
                // The numeric id goes to the profile save, and the relative url is kept for
                // building the cached address.
                save(jsonObject.getInt("id"), jsonObject.getString("url"))
            }
        })
    }

    private fun save(id: Int, url: String) {
        val map = HashMap<String, String>()
        map["photo"] = id.toString()

        PostOkHttp(this, Api.save, map).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // Only after the save succeeds is the relative url prefixed with Api.pictureUrl
                // and cached.
                val baseAvatar = Api.pictureUrl + url

                SPUtil.setString("avatar", baseAvatar)
                ImageLoadUtil.display(this@PersonalActivity, baseAvatar, findViewById(R.id.ivAvatar), true)

                // The nickname is empty because only the avatar changed; onUserEvent below
                // therefore leaves the nickname label untouched.
                EventBus.getDefault().post(UserEvent("", baseAvatar))
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserEvent(user: UserEvent) {
        // Skips avatar-only events such as the one save() posts, so only events with a nickname
        // update the label.
        if (user.nickname.isNotEmpty()) {
            findViewById<TextView>(R.id.tvNickname).text = user.nickname
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWXEvent(wx: WXEvent) {
        // Other screens may also start SendAuth, so the "bind" preference marks replies meant for
        // this screen. The preference is not reset here, and error codes other than cancel and OK
        // are ignored.
        if (SPUtil.getString("wechat") == "bind" && wx.resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            when (wx.resp.errCode) {
                // 用户取消
                BaseResp.ErrCode.ERR_USER_CANCEL -> showToast("取消")

                // 用户同意
                BaseResp.ErrCode.ERR_OK -> {
                    // The type check above means this reply is a SendAuth.Resp carrying the
                    // one-time code.
                    val code = (wx.resp as SendAuth.Resp).code
                    bind(code)
                }
            }
        }
    }

    override fun getLayout(): Int {
        return R.layout.activity_personal
    }

}
