/*
 * Builds the about screen: it sets the title, opens the contact screen when the contact text is
 * tapped, and opens a web screen with the user agreement page passed under the "url" key.
 */
package com.mibelix.xideguo.activity

import android.os.Bundle
import android.widget.TextView
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity

class AboutUsActivity : BaseActivity() {

    override fun getLayout() = R.layout.activity_about_us

    /**
     * Wiring of the views happens in this hook instead of in onCreate.
     */
    override fun loadData() {
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = "关于示例应用"
        findViewById<TextView>(R.id.tvContact).setOnClickListener {
            startActivity(ContactUsActivity::class.java)
        }
        findViewById<TextView>(R.id.tvProtocol).setOnClickListener {
            startActivity(WebActivity::class.java, false, Bundle().apply {
                putString("url", "http://app.example/text/userAgreement.html")
            })
        }
    }

}
