/*
 * Shows a full-screen splash for three seconds, then decides where the user goes next. On API 23
 * and above it first checks three runtime permissions. If all are granted, it continues to
 * MainActivity when the stored "isLogin" flag is set, or to HomeActivity otherwise. Any denial
 * opens a dialog that cannot be dismissed and sends the user to the permission settings page.
 * permissionList keeps the result of the last check, so onRestart can check again when the user
 * comes back from settings.
 */
package com.mibelix.xideguo.activity

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.SPUtil
import com.mibelix.xideguo.util.PermissionPageUtils

class SplashActivity : BaseActivity() {

    /**
     * Every entry must be granted before enter() runs; they are checked in this order.
     */
    private var permissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Holds the permissions that were missing at the last check; when it is not empty, entry is
     * still blocked.
     */
    private var permissionList = ArrayList<String>()

    /**
     * Only a result with this request code is handled in onRequestPermissionsResult; other results
     * are ignored.
     */
    private val request = 2560

    override fun loadData() {
        // Hides the status and navigation bars and keeps the layout stable, so the splash fills
        // the screen.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
        // The permission check or entry starts only after this 3000 ms delay.
        Handler().postDelayed({
            // 6.0申请权限
            if (Build.VERSION.SDK_INT >= 23) {
                initPermission()

            } else {
                // Below API 23, permissions are granted at install, so no runtime check is needed.
                enter()
            }
        }, 3000)

    }

    private fun enter() {
        // If the key is missing, the default false sends the user to HomeActivity.
        if (SPUtil.getBoolean("isLogin", false)) {
            startActivity(MainActivity::class.java, true)
        } else {
            startActivity(HomeActivity::class.java, true)

        }
    }

    override fun getLayout(): Int {
        return R.layout.activity_splash
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the settings page after a denial, the permissions are checked again.
        if (permissionList.size > 0) initPermission()
    }

    /**
     * 初始化权限
     */
    private fun initPermission() {
        // Clearing first means the list shows only what is missing now, not entries left from an
        // earlier pass.
        permissionList.clear()

        for (i in permissions.indices) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permissions[i]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionList.add(permissions[i])
            }
        }

        if (permissionList.size > 0)
            // The whole permissions array is requested; permissionList only decides whether to ask
            // at all.
            ActivityCompat.requestPermissions(this, permissions, request)
        else {
            enter()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A single denied permission stops entry; the dialog sends the user to the settings page
        // and the splash stays open until the check passes on return.
        if (request == requestCode) {
            var deny = false
            // One denied entry is enough to set deny. An empty grantResults leaves deny false, so
            // enter() runs.
            for (result in grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    deny = true
                }
            }
            if (deny) {
                showDialog(
                    "提示",
                    "已禁用权限，请手动授予",
                    cancelable = false,
                    hasCancel = false,
                    onClickListener = DialogInterface.OnClickListener { _, _ ->
                        PermissionPageUtils(this).jumpPermissionPage()

                    })
            } else {
                enter()
            }
        }
    }


}
