/*
 * Lists the user's coupons in one of two modes, chosen by the couponId extra. With -1 it is a
 * plain list, and tapping a row opens MainActivity. With any other value it is a picker. The
 * caller passes the chosen id and the order total. Rows whose threshold exceeds the total are
 * greyed out and ignore taps. An eligible tap returns its id and price with RESULT_OK, and tvNot
 * returns zeros. setData fills the shared couponList from Api.coupon, and the adapter is notified
 * through lAdapter.
 */
package com.mibelix.xideguo.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.jdsjlzx.interfaces.OnItemClickListener
import com.github.jdsjlzx.recyclerview.LRecyclerView
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonAdapter
import com.mibelix.xideguo.base.TimeUtil
import com.mibelix.xideguo.base.ViewHolder
import com.mibelix.xideguo.bean.CouponBean
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp

@SuppressLint("SetTextI18n")
class CouponActivity : BaseActivity() {

    /**
     * This same list instance is handed to CommonAdapter. setData appends to it and then notifies
     * lAdapter, so it must be filled in place and not reassigned.
     */
    private val couponList = ArrayList<CouponBean>()
    private var lAdapter: LRecyclerViewAdapter? = null
    /**
     * Order amount from the caller, in the same hundredths unit as price and conditions. It
     * defaults to 0, so in picker mode without it any coupon with a positive condition is
     * ineligible.
     */
    var total = 0

    override fun getLayout(): Int {

        return R.layout.activity_coupon

    }

    override fun loadData() {

        // Read before initView and setData, because both row binding and the click handler compare
        // coupons against it.
        total = intent.getIntExtra("total", 0)

        initView()
        setData()

    }

    private fun initView() {

        // -1 selects list mode. Any other value is the currently chosen coupon, whose row gets the
        // check mark.
        val couponId = intent.getIntExtra("couponId", -1)

        val tvTitle: TextView = findViewById(R.id.tvTitle)
        tvTitle.text = if (couponId == -1) "我的优惠券" else "优惠券确认"

        val rvList: LRecyclerView = findViewById(R.id.rvList)
        rvList.layoutManager = LinearLayoutManager(this)

        val commonAdapter = object : CommonAdapter<CouponBean>(this, R.layout.item_coupon, couponList) {

            override fun convert(holder: ViewHolder, t: CouponBean, position: Int) {

                with(holder.itemView) {

                    // In picker mode, conditions above total picks coupon_bg_e. For example,
                    // conditions 5000 with total 3000 is greyed. The same rule blocks the tap
                    // further down.
                    if (couponId == -1)
                        findViewById<ImageView>(R.id.vCoupon).setBackgroundResource(R.drawable.coupon_bg)
                    else findViewById<ImageView>(R.id.vCoupon).setBackgroundResource(if (t.conditions > total) R.drawable.coupon_bg_e else R.drawable.coupon_bg)

                    val tvPrice = findViewById<TextView>(R.id.tvPrice)
                    // Amounts are stored in hundredths, so a price of 1250 shows as ￥12.50.
                    tvPrice.text = String.format("￥%.2f", t.price / 100F)

                    val tvCondition = findViewById<TextView>(R.id.tvCondition)
                    tvCondition.text = String.format("满￥%.2f可用", t.conditions / 100F)

                    val tvName = findViewById<TextView>(R.id.tvName)
                    tvName.text = t.description

                    val tvPeriod = findViewById<TextView>(R.id.tvPeriod)
                    tvPeriod.text = String.format("有效期至%s", TimeUtil.millis2String(t.end, "yyyy-MM-dd"))

                    val tvUse = findViewById<TextView>(R.id.tvUse)
                    tvUse.visibility = if (couponId == -1) VISIBLE else GONE

                    val vCheck = findViewById<View>(R.id.vCheck)
                    vCheck.visibility = if (t.id == couponId) VISIBLE else GONE

                }

            }

        }
        lAdapter = LRecyclerViewAdapter(commonAdapter)
        lAdapter?.setOnItemClickListener(object : OnItemClickListener {

            override fun onItemClick(v: View, position: Int) {

                if (couponId == -1)
                    startActivity(MainActivity::class.java, true)
                else {
                    // Ineligible rows do nothing, which matches their greyed background.
                    if (couponList[position].conditions > total) return
                    val i = Intent()
                    i.putExtra("couponId", couponList[position].id)
                    i.putExtra("coupon", couponList[position].price)
                    setResult(Activity.RESULT_OK, i)
                    finish()
                }

            }

        })
        rvList.adapter = lAdapter

        val tvNot: TextView = findViewById(R.id.tvNot)
        tvNot.visibility = if (couponId == -1) GONE else VISIBLE
        tvNot.setOnClickListener {

            val i = Intent()
            // Id 0 and amount 0 are returned in place of a real coupon.
            i.putExtra("couponId", 0)
            i.putExtra("coupon", 0)
            setResult(Activity.RESULT_OK, i)
            finish()

        }

    }

    private fun setData() {

        PostOkHttp(this, Api.coupon, null).post(object : CallbackListener {

            override fun onSuccess(data: String) {

                val listType = object : TypeToken<List<CouponBean>>() {}.type
                val couponResult = Gson().fromJson<List<CouponBean>>(data, listType)
                // Results are appended, not replacing earlier contents. setData is called once,
                // from loadData.
                couponList.addAll(couponResult)
                val iEmpty = findViewById<View>(R.id.iEmpty)
                // The empty view is decided only after the reply arrives. Until then it keeps the
                // layout's default visibility.
                iEmpty.visibility = if (couponList.isEmpty()) VISIBLE else GONE
                lAdapter?.notifyDataSetChanged()

            }

        })

    }

}
