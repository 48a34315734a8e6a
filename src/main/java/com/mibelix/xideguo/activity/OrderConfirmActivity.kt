/*
 * Shows the cart items handed in by the caller, lets the user pick a delivery address and a
 * coupon, and submits the order. The items fill a list whose header opens the address picker
 * (request 0) and whose footer holds the shipping fee, the coupon picker (request 1) and a remark
 * box. Picker results land in onActivityResult, which stores placeId, fee, couponId and couponFee
 * and then recomputes the payable sum with updateTotal. All money values are integer cents,
 * divided by 100 only for display. Pressing pay checks login and address, then createOrder posts
 * the cart and opens PaymentActivity with the first returned order.
 */
package com.mibelix.xideguo.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.github.jdsjlzx.recyclerview.LRecyclerView
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonAdapter
import com.mibelix.xideguo.base.ImageLoadUtil
import com.mibelix.xideguo.base.SPUtil
import com.mibelix.xideguo.base.ViewHolder
import com.mibelix.xideguo.bean.CartBean
import com.mibelix.xideguo.bean.CartSyncBean
import com.mibelix.xideguo.bean.OrderBean
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import com.mibelix.xideguo.util.WeightUtil

import kotlinx.android.synthetic.main.activity_order_confirm.*
import kotlinx.android.synthetic.main.item_order_confirm.view.*

import java.util.ArrayList
import java.util.HashMap

class OrderConfirmActivity : BaseActivity() {

    /**
     * Replaced in loadData before initView runs, because the adapter is built over whichever list
     * this field holds at that moment.
     */
    private var productList = ArrayList<CartBean>()

    private var lAdapter: LRecyclerViewAdapter? = null

    private var headerView: View? = null

    private var shippingFee: TextView? = null

    private var coupon: TextView? = null

    private var remark: EditText? = null

    private var placeId = 0

    /**
     * Shipping fee in cents from the address picker; 0 until an address is chosen.
     */
    private var fee = 0

    private var couponFee = 0

    /**
     * 0 means no coupon, and then createOrder leaves the coupon parameter out.
     */
    private var couponId = 0

    /**
     * Goods subtotal plus shipping in cents, before the coupon; it is sent to the coupon picker as
     * "total".
     */
    private var total = 0

    override fun loadData() {
        // The caller must put a Serializable ArrayList<CartBean> under "list"; if the extra is
        // missing, this non-null cast throws.
        productList = intent.getSerializableExtra("list") as ArrayList<CartBean>
        tvTitle.text = "订单确认"
        initView()
    }

    private fun initView() {
        rvList.layoutManager = LinearLayoutManager(this)
        lAdapter = LRecyclerViewAdapter(object : CommonAdapter<CartBean>(this, R.layout.item_order_confirm, productList) {
            override fun convert(holder: ViewHolder, t: CartBean, position: Int) {
                holder.itemView.apply {
                    if (t.ref.photo.isNotEmpty()) {
                        ImageLoadUtil.display(this.context, Api.pictureUrl + t.ref.small_pic, ivProduct)
                    } else {
                        ImageLoadUtil.display(this.context, R.drawable.ic_launcher, ivProduct)
                    }
                    tvName.text = "%s    %s".format(t.name, WeightUtil.format(t.weight))
                    tvNumber.text = "x%d".format(t.num)
                    // Line price is unit cents times quantity, e.g. 1250 x 2 = 2500 cents, shown
                    // as ￥25.00.
                    tvPrice.text = "￥%.2f".format(t.price * t.num / 100f)
                }
            }
        })
        rvList.adapter = lAdapter
        rvList.setPullRefreshEnabled(false)
        rvList.setLoadMoreEnabled(false)

        headerView = LayoutInflater.from(this).inflate(R.layout.header_order_confirm, rvList, false)
        headerView?.setOnClickListener {
            val intent = Intent(this, AddressActivity::class.java)
            intent.putExtra("placeId", placeId)
            // Request code 0 is matched in onActivityResult to read the chosen address.
            startActivityForResult(intent, 0)
        }
        lAdapter?.addHeaderView(headerView)

        val footerView = LayoutInflater.from(this).inflate(R.layout.footer_order_confirm, rvList, false)
        shippingFee = footerView.findViewById(R.id.tvShippingFee)
        remark = footerView.findViewById(R.id.etRemark)
        footerView.findViewById<TextView>(R.id.tvCoupon).setOnClickListener {
            val intent = Intent(this, CouponActivity::class.java)
            intent.putExtra("couponId", couponId)
            intent.putExtra("total", total)
            startActivityForResult(intent, 1)
        }
        coupon = footerView.findViewById(R.id.tvCouponNumber)
        lAdapter?.addFooterView(footerView)

        // On this first call fee and couponFee are still 0, so the label shows the goods subtotal
        // only.
        updateTotal()

        tvPayment.setOnClickListener {
            // Without a stored login (the flag unset or false) the user is sent to HomeActivity.
            if (!SPUtil.getBoolean("isLogin", false)) {
                val bundle = Bundle()
                bundle.putString("source", "payment")
                startActivity(HomeActivity::class.java, false, bundle)
                return@setOnClickListener
            }
            // placeId stays 0 until the address picker returns one.
            if (placeId == 0) {
                showToast("请选择地址")
                return@setOnClickListener
            }
            createOrder(remark?.text.toString().trim())
        }
    }

    private fun createOrder(remark: String) {
        val cart = ArrayList<String>()
        for (bean in productList) {
            val cartSync = CartSyncBean(bean.id, bean.num)
            // Each entry is serialized on its own, and the list of strings is serialized again
            // below, so "dish" is a JSON array whose elements are JSON-encoded strings.
            cart.add(Gson().toJson(cartSync))
        }
        val params = HashMap<String, String>()
        params["dish"] = Gson().toJson(cart)
        params["goods_place"] = placeId.toString()
        if (couponId != 0) {
            params["coupon"] = couponId.toString()
        }
        params["note"] = remark
        params["add_"] = "billing"
        PostOkHttp(this, Api.order_create, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                val list: List<OrderBean> = Gson().fromJson(data, object : TypeToken<List<OrderBean>>() {}.type)
                // An empty response does nothing; only the first order's id and billing are passed
                // on.
                if (list.isNotEmpty()) {
                    val bundle = Bundle()
                    bundle.putInt("orderId", list[0].id)
                    bundle.putSerializable("billing", list[0].billing)
                    startActivity(PaymentActivity::class.java, false, bundle)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results without data, or not RESULT_OK, leave all state unchanged.
        if (data == null) return
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> {
                    // the header layout itself is the address TextView
                    (headerView as TextView).text = data.getStringExtra("address")
                    // If the extra is missing, placeId falls back to 0, which blocks payment
                    // again.
                    placeId = data.getIntExtra("placeId", 0)
                    fee = data.getIntExtra("fee", 0)
                    shippingFee?.text = "￥%.2f".format(fee / 100f)
                    updateTotal()
                }
                1 -> {
                    couponId = data.getIntExtra("couponId", 0)
                    couponFee = data.getIntExtra("coupon", 0)
                    // Two decimals like the other amounts, so 300 cents shows as -￥3.00.
                    coupon?.text = "-￥%.2f".format(couponFee / 100f)
                    updateTotal()
                }
            }
        }
    }

    /**
     * Rebuilds the sum from productList on every call instead of adjusting it, so repeated picker
     * results never add up twice; the local total shadows the field until it is stored. Example:
     * goods 2500 + fee 500 gives 3000 in this.total, and with couponFee 300 the label shows
     * ¥27.00.
     */
    private fun updateTotal() {
        var total = 0
        for (bean in productList) {
            total += bean.price * bean.num
        }
        this.total = total + fee
        tvPaid.text = "待支付：¥%.2f".format((this.total - couponFee) / 100f)
    }

    override fun getLayout(): Int {
        return R.layout.activity_order_confirm
    }
}
