/*
 * Hosts the app's four bottom tabs as fragments in one container and routes launches to the right
 * tab. loadData fills the sort fragment's category list, wires the tab buttons and builds the
 * fragment list before opening tab 0; then it applies the "orderId" and "source" extras. changeTab
 * is the only path that switches tabs: it sends users who are not logged in away from the order
 * and mine tabs, and it hides or shows fragments rather than replacing them. switchSort lets other
 * code jump to a category on the sort tab.
 */
package com.mibelix.xideguo.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.SPUtil
import com.mibelix.xideguo.bean.SortSortBean
import com.mibelix.xideguo.fragment.HomeFragment
import com.mibelix.xideguo.fragment.MineFragment
import com.mibelix.xideguo.fragment.OrderFragment
import com.mibelix.xideguo.fragment.SortFragment
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {
    // Holds the tab fragments in button order (home, sort, order, mine), so a tab index is also a
    // list index.
    private val fragmentList = ArrayList<Fragment>()
    // Starts at -1, so the first changeTab(0) is not skipped as a repeat.
    private var currentIndex = -1
    private var currentFragment: Fragment? = null

    // Created eagerly so loadData can fill its sortList, and switchSort can reach it, before the
    // fragment is ever attached.
    private val sortFragment = SortFragment()

    override fun getLayout() = R.layout.activity_main

    override fun loadData() {
        // On Lollipop and later the layout extends behind a transparent status bar, and the
        // navigation bar takes the primary color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.decorView.systemUiVisibility = option
            window.navigationBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
            window.statusBarColor = Color.TRANSPARENT
        }

        // Builds eight category entries and passes true only for index 0, so the first label
        // starts out chosen.
        listOf("限时折扣", "热销爆款", "优选精装", "优选个装", "新品尝鲜", "进口水果", "国产水果", "当季美味")
                .forEachIndexed { index, s -> sortFragment.sortList.add(SortSortBean(index == 0, s)) }

        setPressTwoExit()
        initView()
        // initFragment must run before changeTab, which indexes fragmentList.
        initFragment()
        changeTab(0)
        // A missing extra reads as 0, so only a real order id opens its detail screen and then the
        // order tab.
        val orderId = intent.getIntExtra("orderId", 0)
        if (orderId != 0) {
            val mBundle = Bundle()
            mBundle.putInt("orderId", orderId)
            startActivity(OrderDetailActivity::class.java, false, mBundle)
            changeTab(2)
        }
        // Any other value, or none, leaves the home tab open.
        when (intent.getStringExtra("source")) {
            "order" -> {
                changeTab(2)
            }
            "mine" -> {
                changeTab(3)
            }
        }
    }

    private fun initView() {
        tvHome.setOnClickListener { changeTab(0) }
        tvSort.setOnClickListener { changeTab(1) }
        tvOrder.setOnClickListener { changeTab(2) }
        tvMine.setOnClickListener { changeTab(3) }
    }

    private fun initFragment() {
        fragmentList.add(HomeFragment())
        fragmentList.add(sortFragment)
        fragmentList.add(OrderFragment())
        fragmentList.add(MineFragment())
    }

    fun changeTab(index: Int) {
        // Tabs 2 and 3 need a login. The "source" tag tells HomeActivity which tab was wanted. It
        // returns before any state changes, so the current tab stays selected.
        if (!SPUtil.getBoolean("isLogin", false) && (index == 2 || index == 3)) {
            val mBundle = Bundle()
            mBundle.putString("source", if (index == 2) "order" else "mine")
            startActivity(HomeActivity::class.java, false, mBundle)
            return
        }

        if (currentIndex == index)
            return
        tvHome.isSelected = index == 0
        tvSort.isSelected = index == 1
        tvOrder.isSelected = index == 2
        tvMine.isSelected = index == 3
        currentIndex = index
        val transaction = supportFragmentManager.beginTransaction()
        if (currentFragment != null)
            transaction.hide(currentFragment!!)
        // Hides the previous fragment, then adds the new one on its first visit or shows it
        // afterwards, so each fragment keeps its state. For example, going 0→2→0 adds 2 and hides
        // 0, then hides 2 and shows 0 again.
        currentFragment = supportFragmentManager.findFragmentByTag(fragmentList[index].tag)
                ?: fragmentList[index]
        if (!currentFragment!!.isAdded)
            transaction.add(R.id.flHome, currentFragment!!, currentFragment!!.tag)
        else
            transaction.show(currentFragment!!)
        transaction.commit()
    }

    fun switchSort(position: Int) {
        // Clears every flag before setting one, so exactly one category is selected. The position
        // must be 0–7. The type is one-based: position 0 gives type 1.
        sortFragment.sortList.forEach { it.select = false }
        sortFragment.sortList[position].select = true
        sortFragment.sortAdapter?.notifyDataSetChanged()
        sortFragment.type = position + 1
        changeTab(1)
        // Until lAdapter is set, no data is requested here: the tab's first load asks for this type.
        if (sortFragment.lAdapter != null) {
            sortFragment.refresh = true
            sortFragment.setData()
        }
    }
}
