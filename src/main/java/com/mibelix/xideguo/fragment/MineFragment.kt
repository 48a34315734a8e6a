/*
 * Shows the user's avatar and nickname read from SPUtil, and opens the profile, coupon or settings
 * screen on a tap. loadData fills the views and registers the fragment on the default EventBus,
 * and onDestroyView unregisters it, so onUserEvent reaches the views only between those two calls.
 * A UserEvent delivered on the main thread overwrites whichever of the two values it carries
 * non-empty.
 */
package com.mibelix.xideguo.fragment

import com.mibelix.xideguo.R
import com.mibelix.xideguo.activity.CouponActivity
import com.mibelix.xideguo.activity.PersonalActivity
import com.mibelix.xideguo.activity.SettingActivity
import com.mibelix.xideguo.base.BaseFragment
import com.mibelix.xideguo.base.ImageLoadUtil
import com.mibelix.xideguo.base.SPUtil
import com.mibelix.xideguo.eventbus.UserEvent
import kotlinx.android.synthetic.main.fragment_mine.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MineFragment : BaseFragment() {

    override fun getLayout(): Int {
        return R.layout.fragment_mine
    }

    override fun loadData() {
        EventBus.getDefault().register(this)

        val avatar = SPUtil.getString("avatar")
        // An empty stored avatar falls back to the bundled default drawable.
        if (avatar.isEmpty()) {
            ImageLoadUtil.display(context!!, R.drawable.default_avatar, ivAvatar, true)
        } else {
            ImageLoadUtil.display(context!!, avatar, ivAvatar, true)
        }
        ivAvatar.setOnClickListener {
            startActivity(PersonalActivity::class.java)
        }

        tvNickname.text = SPUtil.getString("nickname")
        tvNickname.setOnClickListener {
            startActivity(PersonalActivity::class.java)
        }

        tvCoupon.setOnClickListener {
            startActivity(CouponActivity::class.java)
        }

        tvSetting.setOnClickListener {
            startActivity(SettingActivity::class.java)
        }
    }

    // Unregistered with the views that loadData registered it for, so no event reaches them after.
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserEvent(user: UserEvent) {
        // Empty fields mean no change, so an event with only a nickname keeps the current avatar.
        if (user.avatar.isNotEmpty()) {
            ImageLoadUtil.display(context!!, user.avatar, ivAvatar, true)
        }
        if (user.nickname.isNotEmpty()) {
            tvNickname.text = user.nickname
        }
    }

}
