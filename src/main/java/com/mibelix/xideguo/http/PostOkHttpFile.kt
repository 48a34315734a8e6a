/*
 * Posts a multipart form in which each FileBean becomes one file part, sent alongside the text
 * params, and reads the JSON reply. A "state" of "0" passes the "data" string to the callback, and
 * any other state toasts the reply's "msg". A network error toasts a timeout text only when the
 * request id is 0, and with any other id no message is shown. The optional progress dialog is
 * dismissed first in both callbacks.
 */
package com.mibelix.xideguo.http

import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast

import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.bean.FileBean
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

class PostOkHttpFile(private val context: Context, private val list: List<FileBean>, private val url: String, private val map: HashMap<String, String>, private var isProgress: Boolean = false, private var message: String = "正在加载...") {

    private var dialog: ProgressDialog? = null

    fun post(callBack: CallbackListener) {
        if (isProgress) {
            dialog = ProgressDialog.show(context, null, message, true, false)
        }

        val builder = OkHttpUtils.post()
        for (bean in list) {
                // The bean's type is the form field name, and an empty list sends only the params.
                builder.addFile(bean.type, bean.fileName, bean.file)
        }
        builder.url(url)
                .params(map)
                .build()
                .execute(object : StringCallback() {
                    override fun onError(call: Call, e: Exception, id: Int) {
                        dialog?.dismiss()
                        // With any id other than 0, the dialog closes and no message is shown.
                        if (id == 0) Toast.makeText(context, "连接超时，请检查网络！", Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(response: String, id: Int) {
                        dialog?.dismiss()
                        // A reply that is not JSON, or lacks a field that is read, shows the
                        // parser's message instead of throwing.
                        try {
                            val jsonObject = JSONObject(response)
                            if (jsonObject.getString("state") == "0") {
                                callBack.onSuccess(jsonObject.getString("data"))
                            } else {
                                Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: JSONException) {
                            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

}
