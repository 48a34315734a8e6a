/*
 * Hands each intent, at creation or on reuse, to an IWXAPI built with the app's WeChat app id. A
 * response is posted on the default EventBus as a WXEvent. The activity finishes after a request,
 * a response, or an intent the SDK does not accept.
 */
package com.mibelix.xideguo.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.mibelix.xideguo.base.CommonUtil
import com.mibelix.xideguo.eventbus.WXEvent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

/**
 * WeChat hands its login and bind replies to this activity by name; the reply goes on as a WXEvent.
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, CommonUtil.wechatAppId)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest delivery.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        // A null api counts as not handled as well.
        if (api?.handleIntent(intent, this) != true) {
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        EventBus.getDefault().post(WXEvent(resp))
        finish()
    }
}
