/*
 * Sets up process-wide services once at application start: a static context, screen-size
 * adaptation, logging, crash reporting and the shared OkHttp client. The client keeps cookies in
 * SharedPreferences, so session cookies survive restarts and go out with every OkHttpUtils
 * request. The companion list acts as a registry of activities that addActivity and removeActivity
 * maintain and finishAll closes.
 */
package com.mibelix.xideguo.activity

import android.app.Activity
import android.content.Context
import androidx.multidex.MultiDexApplication
import com.bumptech.glide.Glide
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.bugly.Bugly
import com.zhy.http.okhttp.OkHttpUtils
import me.jessyan.autosize.AutoSize
import okhttp3.OkHttpClient

class MyApplication : MultiDexApplication() {

    companion object {
        /**
         * Set in onCreate, so reading it before then throws UninitializedPropertyAccessException.
         */
        lateinit var context: Context
        var activityList = ArrayList<Activity>()
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        AutoSize.initCompatMultiProcess(this)
        Logger.addLogAdapter(AndroidLogAdapter())
        Bugly.init(applicationContext, "YOUR_BUGLY_APP_ID", false)
        //声明一个cookie的缓存
        val cookieCache = SetCookieCache()
        //声明一个cookie的持久化类
        val cookiePersistor = SharedPrefsCookiePersistor(context)
        //将cookie持久化类添加如PersistentCookieJar
        val cookieJar = PersistentCookieJar(cookieCache, cookiePersistor)

        // The cookie jar is attached here, and initClient makes this client the one OkHttpUtils
        // uses.
        val okHttpClient = OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .build()

        OkHttpUtils.initClient(okHttpClient)
    }

    fun addActivity(activity: Activity) {
        activityList.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activityList.remove(activity)
    }

    fun finishAll() {
        // Skips activities already finishing, so none gets finish() twice. Entries stay in the
        // list until removeActivity is called.
        activityList.filterNot { it.isFinishing }
                .forEach { it.finish() }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Low memory frees the image cache held in memory; the app keeps running.
        Glide.get(this).clearMemory()
    }
}
