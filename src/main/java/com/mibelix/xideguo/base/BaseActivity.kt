/*
 * Base for the app's activities. onCreate sets the layout from getLayout, passes the activity to
 * addActivity on MyApplication, then calls loadData; onDestroy calls removeActivity. Subclasses
 * also get helpers for toasts, confirm dialogs and starting activities. dispatchKeyEvent catches
 * every back key event and hands it to exit. exit finishes the activity, or, after
 * setPressTwoExit, needs two presses within 2000 ms and then calls finishAll.
 */
package com.mibelix.xideguo.base

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mibelix.xideguo.activity.MyApplication

abstract class BaseActivity : AppCompatActivity() {
    private var mOnConfirmClickListener: DialogInterface.OnClickListener? = null
    protected var context: Context? = null
    private var toast: Toast? = null
    private var mKeyTime: Long = 0
    private var isPressTwoExit: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        setContentView(getLayout())
        MyApplication().addActivity(this)
        // Runs after setContentView so subclasses can look up views from the layout.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        MyApplication().removeActivity(this)
    }

    abstract fun getLayout(): Int

    abstract fun loadData()

    /**
     * The View parameter fits the signature a layout onClick attribute needs; the view itself is
     * unused.
     */
    fun back(view: View) {
        finish()
    }

    fun showToast(content: String) {
        toast = Toast.makeText(this, content, Toast.LENGTH_SHORT)
        toast!!.setGravity(Gravity.CENTER, 0, 0)
        toast!!.show()
    }

    fun showDialog(title: String, message: String, cancelable: Boolean = false, hasCancel: Boolean = false,
                             onClickListener: DialogInterface.OnClickListener? = null) {
        // Kept in a field and read when confirm is pressed; with a null listener, confirm only
        // closes the dialog.
        mOnConfirmClickListener = onClickListener
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton("确定") { di, i -> mOnConfirmClickListener?.onClick(di, i) }
        if (hasCancel) {
            builder.setNegativeButton("取消", null)
        }
        builder.show()
    }

    fun startActivity(clz: Class<*>, isClose: Boolean = false, ex: Bundle? = null) {
        val intent = Intent(this, clz)
        if (ex != null) {
            intent.putExtras(ex)
        }
        startActivity(intent)
        // Finishing after the launch replaces this activity on the back stack.
        if (isClose) {
            finish()
        }
    }

    fun setPressTwoExit() {
        isPressTwoExit = true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                exit()
            }
            // Back is always consumed, so ACTION_UP and repeats are swallowed and the default back
            // handling never runs.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    // With press-twice-to-exit enabled, a second back press within 2 seconds closes all activities
    private fun exit() {
        if (isPressTwoExit) {
            // mKeyTime starts at 0, so the first press always shows the warning; a press at T then
            // T+1500 exits, while T+2500 resets the timer and warns again.
            if (System.currentTimeMillis() - mKeyTime > 2000) {
                mKeyTime = System.currentTimeMillis()
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
            } else MyApplication().finishAll()
        } else {
            finish()
        }
    }
}
