/*
 * Holds shared constants and a phone-number format check.
 */
package com.mibelix.xideguo.base

import java.util.regex.Pattern

class CommonUtil {

    companion object {
        const val wechatAppId = "YOUR_WECHAT_APP_ID"


        const val row = 10
        /**
         * 刷新时间
         */
        const val refreshTime: Long = 1000

        /**
         * 验证码等待时间
         */
        const val waitTime: Long = 59000

        /**
         * 判断手机号是否合法
         * @param phone
         * @return true：合法；false：不合法
         */
        fun isPhone(phone: String): Boolean {
            // Matches only a 1 followed by exactly ten digits, eleven in all; twelve digits or a
            // leading 2 fail.
            val p = Pattern.compile("^1\\d{10}$")
            val m = p.matcher(phone)
            return m.matches()
        }
    }
}
