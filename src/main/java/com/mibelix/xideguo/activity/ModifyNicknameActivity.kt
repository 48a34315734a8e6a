/*
 * Lets the user edit their nickname. An empty value is rejected locally; otherwise it is posted to
 * Api.save. Only after the server reports success is the name stored in SPUtil, announced on
 * EventBus and the screen closed.
 */
package com.mibelix.xideguo.activity

import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.SPUtil
import com.mibelix.xideguo.eventbus.UserEvent
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import com.mibelix.xideguo.util.MyLengthFilter
import kotlinx.android.synthetic.main.activity_modify_nickname.*
import org.greenrobot.eventbus.EventBus

class ModifyNicknameActivity : BaseActivity() {
    override fun getLayout() = R.layout.activity_modify_nickname

    override fun loadData() {
        initView()
    }

    private fun initView() {
        tvTitle.text = "昵称修改"
        // Caps what can be typed, through MyLengthFilter with a limit of 16.
        etNickname.filters = arrayOf(MyLengthFilter(16, this))
        tvRight.text = "完成"
        tvRight.setOnClickListener {
            val nickname = etNickname.text.toString()
            // Only a truly empty field is refused: the text is not trimmed, so spaces alone are
            // sent.
            if (nickname.isEmpty()) {
                showToast("昵称不能为空")
                return@setOnClickListener
            }
            save(nickname)
        }
    }

    private fun save(nickname: String) {
        val params = HashMap<String, String>()
        params["nick"] = nickname
        PostOkHttp(this, Api.save, params, false)
                .post(object : CallbackListener {
                    override fun onSuccess(data: String) {
                        // Stores the name before posting the event, so subscribers that read
                        // SPUtil already see it. The event's second argument is left empty.
                        SPUtil.setString("nickname", nickname)
                        EventBus.getDefault().post(UserEvent(nickname,""))
                        finish()
                    }
                })
    }
}
