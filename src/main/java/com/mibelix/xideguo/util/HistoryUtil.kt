package com.mibelix.xideguo.util

import com.mibelix.xideguo.base.SPUtil

class HistoryUtil {

    companion object {

        /**
         * 保存
         */
        fun save(key: String) {
            val saved = SPUtil.getString("history")
            val sb = StringBuilder(key)
            // The stored string is written in full with the new key in front. For example, saving
            // "x" over "a,b" gives "x,a,b".
            sb.append(",$saved")
            SPUtil.setString("history", sb.toString())
        }

        /**
         * 获取历史记录
         */
        fun get(): List<String> {
            // Repeated keys keep only their first (newest) position, so "x,a,x" reads back as [x,
            // a].
            val history = SPUtil.getString("history").split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val list = ArrayList<String>()
            for (key in history) {
                if (!list.contains(key)) {
                    list.add(key)
                }
            }
            return list
        }

        /**
         * 清除
         */
        fun clear() {
            SPUtil.setString("history", "")
        }
    }
}
