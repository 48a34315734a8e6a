/*
 * Shows the contact screen: loadData sets the title, then sends a POST with type CONTACT_US. The
 * JSON reply is parsed as a list of ContactBean, and the first entry's phone and email are written
 * into tvContact.
 */
package com.mibelix.xideguo.activity

import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.bean.ContactBean
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp

class ContactUsActivity : BaseActivity() {

    override fun getLayout(): Int {

        return R.layout.activity_contact_us

    }

    override fun loadData() {

        initView()
        contact()

    }

    private fun initView() {

        val tvTitle: TextView = findViewById(R.id.tvTitle)
        tvTitle.text = "联系我们"

    }

    private fun contact() {

        val requestMap = HashMap<String, String>()
        requestMap["type"] = "CONTACT_US"
        PostOkHttp(this, Api.contact, requestMap).post(object : CallbackListener {
            override fun onSuccess(data: String) {

                val listType = object : TypeToken<List<ContactBean>>() {}.type
                val contactList = Gson().fromJson<List<ContactBean>>(data, listType)
                val tvContact = findViewById<TextView>(R.id.tvContact)
                // Only index 0 is read, so the reply must hold at least one entry. Any further
                // entries are ignored.
                tvContact.text = String.format("电话：%s\n邮箱：%s", contactList[0].phone, contactList[0].email)

            }

        })

    }

}
