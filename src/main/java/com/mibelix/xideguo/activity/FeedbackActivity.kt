/*
 * Collects a feedback message and an optional contact from the form and posts them to the feedback
 * endpoint. The finish button checks the trimmed message first. feedback then sends both fields.
 * Only its success callback thanks the user and closes the screen.
 */
package com.mibelix.xideguo.activity

import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import kotlinx.android.synthetic.main.activity_feedback.*

/**
 * 意见反馈
 */
class FeedbackActivity : BaseActivity() {

    override fun getLayout(): Int {
        return R.layout.activity_feedback
    }

    override fun loadData() {
        initView()
    }

    private fun initView() {
        tvTitle.text = "意见反馈"

        tvFinish.setOnClickListener {
            // Because the text is trimmed, a message of only spaces counts as empty and is
            // rejected before any request is sent.
            val text = etFeedback.text.toString().trim()

            if (text.isEmpty()) {
                showToast("请输入您的反馈意见")
                return@setOnClickListener
            }

            val contact = etContact.text.toString().trim()

            feedback(text, contact)
        }
    }

    private fun feedback(text: String, contact: String) {
        val map = HashMap<String, String>()
        map["text"] = text
        map["contact"] = contact

        PostOkHttp(this, Api.feedback, map).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                showToast("感谢您的反馈意见")
                finish()
            }
        })
    }
}
