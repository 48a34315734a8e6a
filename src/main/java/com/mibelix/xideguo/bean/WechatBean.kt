/*
 * Holds read-only values named after WeChat app-payment parameters; `package` is backtick-quoted
 * because Kotlin reserves that word.
 */
package com.mibelix.xideguo.bean

data class WechatBean (val `package`:String,
                       val appid:String,
                       val noncestr:String,
                       val partnerid:String,
                       val prepayid:String,
                       val sign:String,
                       val timestamp:Int)
