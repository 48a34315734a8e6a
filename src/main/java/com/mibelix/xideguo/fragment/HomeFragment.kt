/*
 * Builds the shop's home screen: a product list whose header holds a rotating banner, an
 * eight-cell category grid, the user's latest order and the city from a location fix. loadData
 * sets up the views first, then sends the network requests and starts locating. Each request's
 * callback updates the header or the shared productList and then refreshes the adapter. Paging
 * rests on two fields: more, the start offset sent with each product request, and total, the
 * product count from a separate request that load-more compares against. Pull-to-refresh reloads
 * the banner, the count and the first page, and onResume reloads the latest order for a stored
 * login.
 */
package com.mibelix.xideguo.fragment

import android.annotation.SuppressLint
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.github.jdsjlzx.interfaces.OnItemClickListener
import com.github.jdsjlzx.interfaces.OnLoadMoreListener
import com.github.jdsjlzx.interfaces.OnRefreshListener
import com.github.jdsjlzx.recyclerview.LRecyclerView
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.bugly.Bugly
import com.mibelix.xideguo.R
import com.mibelix.xideguo.activity.CartActivity
import com.mibelix.xideguo.activity.MainActivity
import com.mibelix.xideguo.activity.OrderDetailActivity
import com.mibelix.xideguo.activity.ProductDetailActivity
import com.mibelix.xideguo.activity.SearchActivity
import com.mibelix.xideguo.activity.WebActivity
import com.mibelix.xideguo.base.BaseFragment
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonAdapter
import com.mibelix.xideguo.base.CommonUtil
import com.mibelix.xideguo.base.ImageLoadUtil
import com.mibelix.xideguo.base.MultiItemTypeAdapter
import com.mibelix.xideguo.base.SPUtil
import com.mibelix.xideguo.base.TimeUtil
import com.mibelix.xideguo.base.ViewHolder
import com.mibelix.xideguo.bean.BannerBean
import com.mibelix.xideguo.bean.CouponBean
import com.mibelix.xideguo.bean.HomeMiddleBean
import com.mibelix.xideguo.bean.OrderBean
import com.mibelix.xideguo.bean.ProductBean
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import com.mibelix.xideguo.util.GlideImageLoader
import com.mibelix.xideguo.util.WeightUtil
import com.mibelix.xideguo.view.CouponDialog
import com.mibelix.xideguo.view.CustomLoadingFooter
import com.youth.banner.Banner
import com.youth.banner.listener.OnBannerListener

import org.json.JSONObject

class HomeFragment : BaseFragment(), OnBannerListener {

    /**
     * Created in startLocate. It is stopped by the listener after its first callback, and again in
     * onDestroy.
     */
    private var client: LocationClient? = null
    /**
     * Filled in the same order as the image URLs handed to the banner, so a banner click position
     * indexes it directly. The banner is only started once this list has been set.
     */
    private var bannerList: List<BannerBean>? = null
    private var lAdapter: LRecyclerViewAdapter? = null
    var headerView: View? = null
    private var banner: Banner? = null
    /**
     * Start offset of the next product page. It grows by CommonUtil.row after each successful page
     * and goes back to 0 on refresh.
     */
    var more = 0
    /**
     * Product count from productCount. Until that response arrives it stays 0, so an early
     * load-more reports that there are no more products.
     */
    var total = 0
    /**
     * The one list behind the product adapter. Each page is appended to it, and only a refresh
     * response clears it.
     */
    private val productList = ArrayList<ProductBean>()
    override fun onResume() {
        super.onResume()
        // Only a stored login asks for the last order; a tourist has none.
        if (SPUtil.getBoolean("isLogin", false)) {
            lastOrder()
        }
    }

    override fun getLayout() = R.layout.fragment_home

    override fun onDestroy() {
        super.onDestroy()
        // A fix still to come is not reported to a destroyed fragment.
        client?.stop()
    }

    /**
     * initView must run before setData, because the request callbacks write to banner, headerView
     * and lAdapter, which initView creates.
     */
    override fun loadData() {
        initView()
        setData()
        startLocate()
    }

    private fun initView() {
        requireView().findViewById<ImageView>(R.id.ivSearch).setOnClickListener {
            startActivity(SearchActivity::class.java)
        }
        requireView().findViewById<ImageView>(R.id.ivCart).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivCart).setOnClickListener {
            startActivity(CartActivity::class.java)
        }
        // The list uses a linear layout with the header above the products. LRecyclerViewAdapter
        // wraps the plain CommonAdapter so that it can hold the header and the loading footer.
        requireView().findViewById<LRecyclerView>(R.id.rvList).run {
            layoutManager = LinearLayoutManager(this@HomeFragment.context)
            lAdapter = LRecyclerViewAdapter(
                object : CommonAdapter<ProductBean>(
                    requireContext(),
                    R.layout.item_home,
                    productList
                ) {
                    @SuppressLint("SetTextI18n")
                    override fun convert(holder: ViewHolder, t: ProductBean, position: Int) {
                        val itemView = holder.itemView
                        // A non-empty photo loads small_pic under Api.pictureUrl. Otherwise the
                        // launcher drawable fills the product image.
                        if (t.photo.isNotEmpty()) {
                            ImageLoadUtil.display(
                                itemView.context,
                                Api.pictureUrl + t.small_pic,
                                itemView.findViewById(R.id.ivProduct)
                            )
                        } else {
                            ImageLoadUtil.display(
                                itemView.context,
                                R.drawable.ic_launcher,
                                itemView.findViewById(R.id.ivProduct)
                            )
                        }
                        itemView.findViewById<TextView>(R.id.tvName).text = String.format(
                            "%s    %s",
                            t.name,
                            WeightUtil.format(t.weight)
                        )
                        // Prices are in cents and divided by 100 for display, so a sale_price of
                        // 1299 shows as ￥12.99. The original price uses the same scale and is
                        // drawn struck through.
                        itemView.findViewById<TextView>(R.id.tvPrice).text =
                            String.format("￥%.2f", t.sale_price / 100f)
                        itemView.findViewById<TextView>(R.id.tvOriginalPrice).apply {
                            text = String.format("￥%.2f", t.normal_price / 100f)
                            paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                        }
                    }
                }
            )
            // Inflating with the list as parent gives the header its layout params without
            // attaching it. It is added as a header further down.
            headerView = LayoutInflater.from(requireContext())
                .inflate(R.layout.header_home, requireView().findViewById(R.id.rvList), false)
            headerView!!.apply {
                banner = findViewById(R.id.banner)
                val middleList = ArrayList<HomeMiddleBean>()
                // Images and labels are paired by index, so both arrays must keep the same length
                // and order. Eight cells in a four-column grid make two rows.
                val images = arrayOf(
                    R.drawable.home_middle_0,
                    R.drawable.home_middle_1,
                    R.drawable.home_middle_2,
                    R.drawable.home_middle_3,
                    R.drawable.home_middle_4,
                    R.drawable.home_middle_5,
                    R.drawable.home_middle_6,
                    R.drawable.home_middle_7
                )
                val strings = arrayOf("限时折扣", "热销爆款", "优选精装", "优选个装", "新品尝鲜", "进口水果", "国产水果", "当季美味")
                for ((i, image) in images.withIndex()) {
                    middleList.add(HomeMiddleBean(image, strings[i]))
                }
                val rvMiddle = findViewById<RecyclerView>(R.id.rvMiddle)
                rvMiddle.layoutManager = GridLayoutManager(context, 4)
                val middleAdapter = object : CommonAdapter<HomeMiddleBean>(context, R.layout.item_home_middle, middleList) {
                    override fun convert(holder: ViewHolder, t: HomeMiddleBean, position: Int) {
                        holder.itemView.run {
                            findViewById<ImageView>(R.id.ivPicture).setBackgroundResource(t.picture)
                            // Only the first cell shows the label badge.
                            findViewById<ImageView>(R.id.ivLabel).visibility =
                                if (position == 0) View.VISIBLE else View.GONE
                            findViewById<TextView>(R.id.tvText).text = t.text
                        }
                    }
                }
                middleAdapter.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
                    override fun onItemLongClick(
                        view: View,
                        holder: RecyclerView.ViewHolder,
                        position: Int
                    ) = false

                    // The grid position goes straight to MainActivity.switchSort, so cell order
                    // decides the index it receives. The cast requires that the host activity is a
                    // MainActivity.
                    override fun onItemClick(
                        view: View,
                        holder: RecyclerView.ViewHolder,
                        position: Int
                    ) {
                        (this@HomeFragment.activity as MainActivity).switchSort(position)
                    }
                })
                rvMiddle.adapter = middleAdapter
                // Without a stored login, the whole recent-order section is hidden. With one,
                // lastOrder later shows either gLast or gEmpty.
                if (!SPUtil.getBoolean("isLogin", false)) {
                    findViewById<TextView>(R.id.tvRecent).visibility = View.GONE
                    findViewById<Group>(R.id.gLast).visibility = View.GONE
                    findViewById<Group>(R.id.gEmpty).visibility = View.GONE
                }
            }
            lAdapter?.addHeaderView(headerView)
            // The click position is used directly as an index into productList.
            lAdapter?.setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    val bundle = Bundle()
                    bundle.putInt("id", productList[position].id)
                    startActivity(ProductDetailActivity::class.java, false, bundle)
                }
            })
            adapter = lAdapter
            // These hints show while the next page loads and once load-more reports the end.
            val footer = CustomLoadingFooter(requireContext()).apply {
                setProgressStyle(22)
                setLoadingHint("更多商品正在赶来")
                setNoMoreHint("没有更多商品了")
            }
            requireView().findViewById<LRecyclerView>(R.id.rvList).setLoadMoreFooter(footer, true)
            requireView().findViewById<LRecyclerView>(R.id.rvList).setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh() {
                    // Work runs after a fixed 1000 ms delay. more is reset to 0 before
                    // productList(true) so the first page is fetched again, and the list is
                    // cleared only when that response arrives. A fragment gone by then does nothing.
                    Handler().postDelayed(Runnable {
                        if (!isCreate) return@Runnable
                        // Clears any earlier end-of-list state so that load-more fires again after
                        // a refresh.
                        requireView().findViewById<LRecyclerView>(R.id.rvList).setNoMore(false)
                        bannerList()
                        // The count is fetched again alongside the page, and load-more compares
                        // against whichever count has arrived.
                        productCount()
                        more = 0
                        productList(true)
                    }, CommonUtil.refreshTime)
                }
            })
            requireView().findViewById<LRecyclerView>(R.id.rvList).setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore() {
                    // Example: with total 25, a list of 20 fetches another page after the delay,
                    // while a list of 25 marks the footer as having no more.
                    if (productList.size < total) {
                        Handler().postDelayed(Runnable { if (isCreate) productList() }, CommonUtil.refreshTime)
                    } else {
                        requireView().findViewById<LRecyclerView>(R.id.rvList).setNoMore(true)
                    }
                }
            })
        }
    }

    private fun setData() {
        if (SPUtil.getBoolean("isLogin", false)) {
            // Only a stored login asks for a new-coupon notification.
            notification()
        }
        bannerList()
        productCount()
        productList()
    }

    private fun notification() {
        PostOkHttp(requireContext(), Api.notification, null).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                val json = JSONObject(data)
                // A non-zero newCount parses newEntity into a CouponBean and shows it in a dialog.
                // A zero count shows nothing.
                if (json.getInt("newCount") != 0) {
                    val coupon = Gson().fromJson(json.getString("newEntity"), CouponBean::class.java)
                    CouponDialog(requireContext(), coupon).show()
                }
            }
        })
    }

    @SuppressLint("SetTextI18n")
    fun bannerList() {
        // Asks for enabled banners with their dish and photo attached. The response is a JSON
        // array of BannerBean.
        PostOkHttp(
            requireContext(), Api.banner,
            hashMapOf("add_" to "dish,photo", "enable" to "true")
        )
            .post(object : CallbackListener {
                override fun onSuccess(data: String) {
                    bannerList = Gson().fromJson(
                        data,
                        object : TypeToken<List<BannerBean>>() {}.type
                    )
                    val images = ArrayList<String>()
                    // Each URL is Api.pictureUrl plus the banner photo's url, kept in list order.
                    bannerList?.forEach {
                        images.add(Api.pictureUrl + it.photo.url)
                    }
                    // Every response sets the loader, images, 4000 ms slide delay and click
                    // listener, then restarts the banner, so a refresh replaces the images.
                    banner?.setImageLoader(GlideImageLoader())
                    banner?.setImages(images)
                    banner?.setDelayTime(4000)
                    banner?.setOnBannerListener(this@HomeFragment)
                    banner?.start()
                }
            })
    }

    private fun lastOrder() {
        // One row ordered by in_time descending returns only the newest order, with its dish
        // photos and coupon attached.
        PostOkHttp(
            requireContext(), Api.order,
            hashMapOf(
                "rows_" to "1",
                "add_" to "dish.ref.photo,coupon",
                "order_" to "in_time desc"
            )
        ).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                val orders = Gson().fromJson<List<OrderBean>>(
                    data, object : TypeToken<List<OrderBean>?>() {}.type
                )
                headerView!!.apply {
                    // An empty result hides the order row and shows the empty-state group instead.
                    if (orders.isNotEmpty()) {
                        val order = orders[0]
                        findViewById<Group>(R.id.gLast).visibility = View.VISIBLE
                        findViewById<Group>(R.id.gEmpty).visibility = View.GONE
                        // The order image comes from the first dish's small_pic, falling back to
                        // the launcher drawable.
                        order.dish[0].ref.run {
                            if (small_pic.isNotEmpty()) {
                                ImageLoadUtil.display(
                                    context,
                                    Api.pictureUrl + small_pic,
                                    findViewById(R.id.ivOrder)
                                )
                            } else {
                                ImageLoadUtil.display(
                                    context,
                                    R.drawable.ic_launcher,
                                    findViewById(R.id.ivOrder)
                                )
                            }
                        }
                        findViewById<TextView>(R.id.tvOrderTime).text =
                            String.format("下单时间：%s", TimeUtil.millis2String(order.in_time))
                        // Each known status string maps to its own label, and any other status
                        // shows the last label.
                        findViewById<TextView>(R.id.tvState).text = when (order.status) {
                            "notpay" -> "待支付"
                            "wait" -> "已提交"
                            "accept" -> "已接单"
                            "send" -> "待取货"
                            "complete" -> "已完成"
                            "reject" -> "已退单"
                            else -> "已取消"
                        }
                        // The shown total is price plus delivery_fee minus the coupon price, in
                        // cents. For example, 2000 + 500 − 300 = 2200 shows as ￥22.00, and an
                        // order with no coupon subtracts 0.
                        findViewById<TextView>(R.id.tvTotal).text = String.format(
                            "总计：￥%.2f",
                            (order.price + order.delivery_fee - (order.coupon?.price ?: 0)) / 100f
                        )
                        // A Group does not pass clicks to its members, so the listener is set on
                        // every referenced view. The order id is captured for the detail screen.
                        setAllOnClickListener(findViewById<Group>(R.id.gLast), View.OnClickListener {
                            Bundle().run {
                                putInt("orderId", order.id)
                                startActivity(OrderDetailActivity::class.java, false, this)
                            }
                        })
                    } else {
                        findViewById<Group>(R.id.gLast).visibility = View.GONE
                        findViewById<Group>(R.id.gEmpty).visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    fun productCount() {
        PostOkHttp(
            requireContext(), Api.product,
            hashMapOf("count_" to "true", "status" to "1")
        ).post(object : CallbackListener {
            override fun onSuccess(data: String) {
                // The body must be a bare integer, or parseInt throws.
                total = Integer.parseInt(data)
            }
        })
    }

    fun productList(isRefresh: Boolean = false) {
        // start_ is the current offset and rows_ is the page size. With a row of 10, successive
        // loads ask for offsets 0, 10 and 20, newest first, for status 1.
        PostOkHttp(
            requireContext(), Api.product,
            hashMapOf(
                "start_" to "$more", "rows_" to "${CommonUtil.row}", "add_" to "photo",
                "order_" to "in_time desc", "status" to "1"
            )
        )
            .post(object : CallbackListener {
                override fun onSuccess(data: String) {
                    // Clearing happens here rather than when the refresh starts, so the old items
                    // stay visible until the new first page arrives.
                    if (isRefresh) {
                        productList.clear()
                    }
                    val products = Gson().fromJson<List<ProductBean>>(
                        data, object : TypeToken<List<ProductBean>>() {}.type
                    )
                    productList.addAll(products)
                    // The offset moves by a full page for every response, whatever number of
                    // products came back.
                    more += CommonUtil.row
                    // Ends the pull-to-refresh or load-more state of the list before the adapter
                    // is notified.
                    requireView().findViewById<LRecyclerView>(R.id.rvList).refreshComplete(CommonUtil.row)
                    lAdapter?.notifyDataSetChanged()
                }
            })
    }

    /**
     * An inner-class instance, created with the fragment, so its callback can reach client and the
     * fragment's views.
     */
    private val listener: BDLocationListener = MyLocationListener()
    private fun startLocate() {
        // Asking for address data is what gives the fix its city for the label.
        val option = LocationClientOption().apply {
            setIsNeedAddress(true)
        }
        // The client is built on the application context from Bugly rather than on the fragment.
        // The listener is registered before start so the first fix reaches it.
        client = LocationClient(Bugly.applicationContext).apply {
            registerLocationListener(listener)
            locOption = option
            start()
        }
    }

    fun setAllOnClickListener(group: Group, listener: View.OnClickListener?) {
        // Each member id is looked up from the group's root view, so every referenced view must be
        // in that hierarchy.
        for (id in group.referencedIds) {
            group.rootView.findViewById<View>(id).setOnClickListener(listener)
        }
    }

    override fun OnBannerClick(position: Int) {
        val banner = bannerList!![position]
        // A dish banner opens the product detail with the dish id, and a url banner opens the web
        // screen with that url. Any other type does nothing.
        when (banner.type) {
            "dish" -> {
                Bundle().run {
                    putInt("id", banner.dish.id)
                    startActivity(ProductDetailActivity::class.java, false, this)
                }
            }
            "url" -> {
                Bundle().run {
                    putString("url", banner.url)
                    startActivity(WebActivity::class.java, false, this)
                }
            }
        }
    }

    inner class MyLocationListener : BDLocationListener {
        @SuppressLint("SetTextI18n")
        override fun onReceiveLocation(location: BDLocation) {
            // Stopping on the first callback means only one fix ever updates the label.
            client?.stop()
            // Drops the last character of the city name, e.g. a five-character city name shows as
            // its first four. A fix without a city leaves the label empty.
            requireView().findViewById<TextView>(R.id.tvCity).text =
                location.city.orEmpty().dropLast(1)
        }
    }
}
