package com.mibelix.xideguo.wxapi

/**
 * WeChat hands its pay replies to this activity by name; they go on as WXEvents like the others.
 */
class WXPayEntryActivity : WXEntryActivity()
