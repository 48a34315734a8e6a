/*
 * Base for the app's fragments. onCreateView inflates the layout from getLayout, and onViewCreated
 * sets isCreate and calls loadData, so loading runs again each time the view is rebuilt; onDestroy
 * clears isCreate. Title-bar helpers, toasts, dialogs and activity launching mirror the activity
 * base.
 */
package com.mibelix.xideguo.base

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.mibelix.xideguo.R

abstract class BaseFragment : Fragment() {
    private var mOnConfirmClickListener: DialogInterface.OnClickListener? = null

    private var rootView: View? = null
    private var toast: Toast? = null

    var isCreate = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayout(), container, false)
        return this.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCreate = true
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        isCreate = false
    }

    abstract fun getLayout(): Int

    abstract fun loadData()

    fun noBack() {
        // view!! throws if called before onCreateView or after the view is destroyed; the layout
        // must contain ivBack, just as setTitle and getRight need tvTitle and tvRight.
        view!!.findViewById<ImageView>(R.id.ivBack).visibility = View.INVISIBLE
    }

    fun setTitle(title: String) {
        view!!.findViewById<TextView>(R.id.tvTitle).text = title
    }

    fun getRight(): TextView {
        return view!!.findViewById<TextView>(R.id.tvRight)
    }

    fun showToast(content: String) {
        toast = Toast.makeText(context, content, Toast.LENGTH_SHORT)
        toast!!.setGravity(Gravity.CENTER, 0, 0)
        toast!!.show()
    }

    /**
     * Unlike the activity version, every argument is required and the listener cannot be null.
     */
    fun showDialog(title: String, message: String, cancelable: Boolean, hasCancel: Boolean,
                             onClickListener: DialogInterface.OnClickListener) {
        mOnConfirmClickListener = onClickListener
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton("确定") { di, i -> mOnConfirmClickListener!!.onClick(di, i) }
        if (hasCancel) {
            builder.setNegativeButton("取消", null)
        }
        builder.show()
    }

    fun startActivity(clz: Class<*>, isClose: Boolean = false, ex: Bundle? = null) {
        val intent = Intent(context, clz)
        if (ex != null) {
            intent.putExtras(ex)
        }
        startActivity(intent)
        if (isClose) {
            // Finishes the host activity, not just this fragment; when detached, activity is null
            // and nothing is finished.
            activity?.finish()
        }
    }
}
