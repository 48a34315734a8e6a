/*
 * Opens the address from the "url" intent extra in a WebView with JavaScript enabled, keeps link
 * navigation inside that WebView, and copies each received page title into tvTitle.
 */
package com.mibelix.xideguo.activity

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import kotlinx.android.synthetic.main.activity_web.*

/**
 * @remark web视图
 *
 */

class WebActivity : BaseActivity() {
    override fun loadData() {
        val url = intent.getStringExtra("url")

        wvWeb.settings.javaScriptEnabled = true
        wvWeb.webViewClient = WebViewClient() //覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
        wvWeb.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                super.onReceivedTitle(view, title)
                // Takes the title from the WebView itself rather than from the nullable title
                // parameter.
                tvTitle.text = view.title
            }
        }
        wvWeb.loadUrl(url)

    }

    override fun getLayout(): Int {
        return R.layout.activity_web
    }
}
