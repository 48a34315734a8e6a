/*
 * Lets the user choose a pickup point near their current position. On load the screen starts a
 * location client, and the first fix stops the client and posts its coordinates to Api.address.
 * The parsed points fill addressList, the full set, and searchList, the set the adapter shows.
 * Typing in the search box rebuilds searchList from addressList and clears the checked point.
 * Tapping a row returns that point's address, id and delivery fee as the result and closes the
 * screen.
 */
package com.mibelix.xideguo.activity

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.github.jdsjlzx.recyclerview.LRecyclerView
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.Gson
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonAdapter
import com.mibelix.xideguo.base.TimeUtil
import com.mibelix.xideguo.base.ViewHolder
import com.mibelix.xideguo.bean.AddressBean
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp

class AddressActivity : BaseActivity() {

    override fun getLayout() =
        R.layout.activity_address

    /**
     * Id of the point whose row shows the checked icon. It defaults to 0 when the caller passes no
     * "placeId", and any edit of the search text resets it to 0.
     */
    private var placeId = 0
    private var client: LocationClient? = null
    private var listener: BDLocationListener = MyLocationListener()
    private var lAdapter: LRecyclerViewAdapter? = null
    /**
     * addressList is never shown directly. searchList backs the adapter, so every change to it
     * must be followed by notifyDataSetChanged.
     */
    private val addressList = arrayListOf<AddressBean>()
    private val searchList = arrayListOf<AddressBean>()

    override fun loadData() {
        placeId = intent.getIntExtra("placeId", 0)
        initView()
        startLocate()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = "取货点选择"
        findViewById<LRecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(this)
        // The adapter is bound to searchList, so only filtered rows are drawn.
        val adapter = object : CommonAdapter<AddressBean>(this, R.layout.item_address, searchList) {
            override fun convert(holder: ViewHolder, t: AddressBean, position: Int) {
                with(holder.itemView) {
                    findViewById<TextView>(R.id.tvAddress).text = t.address
                    findViewById<TextView>(R.id.tvTime).text =
                        String.format("营业时间：%s-%s", TimeUtil.millis2Hm(t.business_hour_start), TimeUtil.millis2Hm(t.business_hour_end))
                    findViewById<TextView>(R.id.tvDistance).text = String.format("%dm", t.distance)
                    // The checked drawable is chosen per row by comparing ids, so changing placeId
                    // only shows once the list is refreshed.
                    findViewById<ImageView>(R.id.ivCheck)
                        .setBackgroundResource(if (t.id == placeId)
                            R.drawable.check_c
                        else
                            R.drawable.check_n)
                }
            }
        }
        findViewById<EditText>(R.id.etSearch)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // The keyword is trimmed before matching. For example, with points "A路1号" and
                // "B路2号", typing "A" leaves one row, while an empty or spaces-only entry copies
                // back both.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val keyword = s.toString().trim()
                    placeId = 0
                    searchList.clear()
                    if (keyword.isNotEmpty()) {
                        for (bean in addressList) {
                            if (bean.address.contains(keyword)) {
                                searchList.add(bean)
                            }
                        }
                    } else {
                        for (bean in addressList) {
                            searchList.add(bean)
                        }
                    }
                    lAdapter?.notifyDataSetChanged()
                }
            })
        lAdapter = LRecyclerViewAdapter(adapter)
        // The position is used directly as an index into searchList, so row order must match that
        // list.
        lAdapter?.setOnItemClickListener { view, position ->
            Intent().apply {
                val address = searchList[position]
                putExtra("address", address.address)
                putExtra("placeId", address.id)
                putExtra("fee", address.delivery_fee)
                setResult(Activity.RESULT_OK, this)
                finish()
            }
        }
        findViewById<LRecyclerView>(R.id.rvList).adapter = lAdapter
    }

    /**
     * Only addressList is cleared before the request. On success, the parsed points are appended
     * to both lists.
     */
    private fun address(lat: String, lng: String) {
        addressList.clear()
        PostOkHttp(this, Api.address, hashMapOf<String, String>().apply {
            put("lat", lat)
            put("lng", lng)
        }).post(object : CallbackListener {

            override fun onSuccess(data: String) {
                // Gson needs the anonymous subclass to keep the List<AddressBean> element type at
                // runtime.
                val list: List<AddressBean> = Gson().fromJson(data, AddressListTypeToken().type)
                addressList.addAll(list)
                searchList.addAll(list)
                lAdapter?.notifyDataSetChanged()
            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // A fix still to come is not reported to a closed screen.
        client?.stop()
    }

    private fun startLocate() {
        client = LocationClient(applicationContext)
        // Coordinates are requested as bd09ll, and the latitude and longitude of that fix are sent
        // to the server.
        LocationClientOption().apply {
            coorType = "bd09ll"
        }.let {
            // The listener is registered before start so the first fix reaches MyLocationListener.
            client?.registerLocationListener(listener)
            client?.locOption = it
            client?.start()
        }
    }

    inner class MyLocationListener : BDLocationListener {

        override fun onReceiveLocation(location: BDLocation) {
            // The client is stopped on the first fix, so each screen load sends one address
            // request.
            client?.stop()
            address(location.latitude.toString(), location.longitude.toString())
        }

    }

}
