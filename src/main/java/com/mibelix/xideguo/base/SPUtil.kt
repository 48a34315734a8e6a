package com.mibelix.xideguo.base

import android.content.Context
import com.mibelix.xideguo.activity.MyApplication

/**
 * The app's stored settings (login flag, profile, search history), in one SharedPreferences file.
 */
class SPUtil {

    companion object {

        /**
         * Looked up on every call. All keys share the private file "config", so their names must
         * not collide.
         */
        private fun sp() = MyApplication.context.getSharedPreferences("config", Context.MODE_PRIVATE)

        fun getBoolean(key: String, default: Boolean) = sp().getBoolean(key, default)

        /**
         * apply writes to disk in the background, but a read straight after already sees the new
         * value.
         */
        fun setBoolean(key: String, value: Boolean) = sp().edit().putBoolean(key, value).apply()

        /**
         * An absent key gives "".
         */
        fun getString(key: String): String = sp().getString(key, "") ?: ""

        fun setString(key: String, value: String) = sp().edit().putString(key, value).apply()
    }
}
