/*
 * Sends a form POST through OkHttpUtils and routes the JSON reply by its "state" field. A state of
 * "0" hands the "data" string to the caller's CallbackListener, "10001" and "20003" clear the
 * stored login flag and lead back to HomeActivity, and any other state shows the reply's "msg".
 * The optional progress dialog is created in post and dismissed first in both the error and
 * response callbacks, so the dialog field links the request to its callbacks.
 */
package com.mibelix.xideguo.http

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.mibelix.xideguo.activity.HomeActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.SPUtil
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

class PostOkHttp(private val context: Context, private val url: String, private val map: MutableMap<String, String>?, private var isProgress: Boolean = false, private var message: String = "正在加载...") {

    /**
     * Stays null when isProgress is false, so the safe-call dismisses do nothing.
     */
    var dialog: ProgressDialog? = null

    fun post(callBack: CallbackListener?) {
        if (isProgress) {
            // Indeterminate and not cancelable, so the user cannot close it while the request
            // runs.
            dialog = ProgressDialog.show(context, "", message, true, false)
        }
        OkHttpUtils.post()
                .url(url)
                .params(map)
                .build()
                .execute(object : StringCallback() {
                    override fun onError(call: Call, e: Exception, id: Int) {
                        dialog?.dismiss()
                        // An id of 0 shows a fixed timeout text, and any other id shows the
                        // exception's own message.
                        Toast.makeText(context, if (id == 0) "连接超时，请检查网络！" else e.message, Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(response: String, id: Int) {
                        dialog?.dismiss()
                        // A reply that is not JSON, or lacks a field that is read, shows the
                        // parser's message instead of throwing.
                        try {
                            val jsonObject = JSONObject(response)
                            // The state is compared as text, and a missing "state" throws
                            // JSONException into the catch below.
                            when (jsonObject.getString("state")) {
                                "0" -> callBack?.onSuccess(jsonObject.getString("data"))
                                "10001" -> {
                                    SPUtil.setBoolean("isLogin", false)
                                    Toast.makeText(context, "cookie已失效，请重新登录", Toast.LENGTH_SHORT).show()
                                    val intent = Intent(context, HomeActivity::class.java)
                                    // Needed because starting an activity from a context that is
                                    // not an Activity requires a new task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    context.startActivity(intent)
                                }
                                "20003" -> {
                                    SPUtil.setBoolean("isLogin", false)
                                    val builder = AlertDialog.Builder(context)
                                    builder.setTitle("提示")
                                    builder.setMessage("您的帐号已被关入小黑屋，请联系客服人员处理")
                                    // With cancel disabled, only the confirm button closes the
                                    // dialog, and that button is the path to HomeActivity.
                                    builder.setCancelable(false)
                                    builder.setPositiveButton("确定") { _, _ ->
                                        val intent = Intent(context, HomeActivity::class.java)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        context.startActivity(intent)
                                    }
                                    builder.show()
                                }
                                else -> Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: JSONException) {
                            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

}
