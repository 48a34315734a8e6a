/*
 * Wraps one OpenSDK BaseResp so it travels as a single value.
 */
package com.mibelix.xideguo.eventbus

import com.tencent.mm.opensdk.modelbase.BaseResp

data class WXEvent(val resp: BaseResp)
