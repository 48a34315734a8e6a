/*
 * Shows one product's details. loadData sets the title and requests the product whose id comes
 * from the intent, with its photos included. The response is parsed with Gson into a list, and its
 * first element feeds initView. initView fills the banner, thumbnail, name and weight, prices, the
 * add-to-cart button and the HTML description. The add-to-cart button posts the product id with a
 * quantity of 1, and the cart icon opens CartActivity.
 */
package com.mibelix.xideguo.activity

import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.ImageLoadUtil
import com.mibelix.xideguo.bean.ProductBean
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import com.mibelix.xideguo.util.GlideImageLoader
import com.mibelix.xideguo.util.WeightUtil
import com.youth.banner.Banner

class ProductDetailActivity : BaseActivity() {

    override fun getLayout() = R.layout.activity_product_detail

    override fun loadData() {
        findViewById<TextView>(R.id.tvTitle).text = "商品详情"
        productInfo()
    }

    private fun initView(product: ProductBean) {
        val list = ArrayList<String>()
        // Each photo path is prefixed with the picture host to form a full banner URL.
        for (photo in product.photo) {
            list.add(Api.pictureUrl + photo.url)
        }
        findViewById<Banner>(R.id.bTitle).setImageLoader(GlideImageLoader())
        findViewById<Banner>(R.id.bTitle).setImages(list)
        // The banner switches images every 4000 ms.
        findViewById<Banner>(R.id.bTitle).setDelayTime(4000)
        findViewById<Banner>(R.id.bTitle).start()

        // The thumbnail uses small_pic only when the photo list is non-empty; otherwise it shows
        // the launcher icon.
        if (product.photo.isNotEmpty()) {
            ImageLoadUtil.display(context!!, Api.pictureUrl + product.small_pic, findViewById(R.id.ivPicture))
        } else {
            ImageLoadUtil.display(context!!, R.drawable.ic_launcher, findViewById(R.id.ivPicture))
        }
        findViewById<TextView>(R.id.tvName).text = String.format("%s    %s", product.name, WeightUtil.format(product.weight))
        // Prices arrive in cents and are divided by 100, so 1990 shows as "￥19.90".
        findViewById<TextView>(R.id.tvPrice).text = String.format("￥%.2f", product.sale_price / 100f)
        findViewById<TextView>(R.id.tvOriginalPrice).text = String.format("￥%.2f", product.normal_price / 100f)
        // Assigning the flags, rather than adding to them, leaves strike-through as the only paint
        // flag on the original price.
        findViewById<TextView>(R.id.tvOriginalPrice).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        // A status of 1 drives the label, background and enabled state together; any other status
        // shows the off-shelf label on the off color and disables the button.
        findViewById<TextView>(R.id.tvAddCart).text = if (product.status == 1) "加入购物车" else "已下架"
        findViewById<TextView>(R.id.tvAddCart).setBackgroundResource(if (product.status == 1) R.color.colorPrimary else R.color.off)
        findViewById<TextView>(R.id.tvAddCart).isEnabled = product.status == 1
        findViewById<TextView>(R.id.tvAddCart).setOnClickListener {
            addCart(product.id)
        }

        // The description is loaded as inline HTML with no base URL, so relative links inside it
        // have nothing to resolve against.
        findViewById<WebView>(R.id.wvDetail).loadDataWithBaseURL(null, product.description, "text/html", "utf-8", null)
        findViewById<WebView>(R.id.wvDetail).isHorizontalScrollBarEnabled = false
        findViewById<WebView>(R.id.wvDetail).isVerticalScrollBarEnabled = false
        findViewById<WebView>(R.id.wvDetail).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                // Returns true only for ACTION_MOVE, which consumes drag events so the WebView
                // does not scroll itself; other events pass through.
                return event!!.action == MotionEvent.ACTION_MOVE
            }
        })

        findViewById<ImageView>(R.id.ivCart).setOnClickListener {
            startActivity(CartActivity::class.java)
        }
    }

    private fun productInfo() {
        val params = HashMap<String, String>()
        // A missing "id" extra falls back to 0 and is sent as "0".
        params["id"] = intent.getIntExtra("id", 0).toString()
        params["add_"] = "photo"
        PostOkHttp(context!!, Api.product, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // The TypeToken supplies the generic List<ProductBean> type that Gson needs to
                // build the list.
                val productList = Gson().fromJson<List<ProductBean>>(data, object : TypeToken<List<ProductBean>>() {}.type)
                // An empty result only shows a toast and leaves every view unfilled.
                if (productList.isNotEmpty()) {
                    initView(productList[0])
                } else {
                    showToast("商品不存在")
                }
            }
        })
    }

    private fun addCart(id: Int) {
        val params = HashMap<String, String>()
        params["id"] = id.toString()
        // Each click adds exactly one unit.
        params["num"] = "1"
        PostOkHttp(this, Api.cart_add, params).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                showToast("已添加到购物车")
            }
        })
    }
}
