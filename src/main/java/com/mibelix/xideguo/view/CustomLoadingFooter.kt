package com.mibelix.xideguo.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.github.jdsjlzx.interfaces.ILoadMoreFooter

/**
 * Load-more footer of the paged lists: a spinner and the loading hint while a page loads, the
 * no-more hint at the end, an empty row otherwise.
 */
class CustomLoadingFooter(context: Context?) : LinearLayout(context), ILoadMoreFooter {

    private val progressBar = ProgressBar(context)
    private val tvHint = TextView(context)
    private var loadingHint = ""
    private var noMoreHint = ""

    init {
        val density = resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER
        // The row keeps its height in every state, so it is on screen when the list reaches its end.
        minimumHeight = (48 * density).toInt()
        // A 20 dp spinner sits ahead of the hint, with 8 dp of padding between them.
        addView(progressBar, LayoutParams((20 * density).toInt(), (20 * density).toInt()))
        tvHint.setPadding((8 * density).toInt(), 0, 0, 0)
        addView(tvHint)
        // The footer starts hidden, as after a reset, until the list reports loading.
        onReset()
    }

    /**
     * The number picks one of the original footer's spinner animations; a plain ProgressBar
     * stands for all of them.
     */
    fun setProgressStyle(style: Int) {
    }

    /**
     * The hint is read only when onLoading runs, so a hint set during a load shows from the next
     * load on.
     */
    fun setLoadingHint(hint: String) {
        loadingHint = hint
    }

    fun setNoMoreHint(hint: String) {
        noMoreHint = hint
    }

    override fun onReset() {
        // Both views use GONE rather than INVISIBLE, while minimumHeight still keeps the row 48 dp
        // tall.
        progressBar.visibility = View.GONE
        tvHint.visibility = View.GONE
    }

    override fun onLoading() {
        progressBar.visibility = View.VISIBLE
        tvHint.visibility = View.VISIBLE
        tvHint.text = loadingHint
    }

    override fun onNoMore() {
        progressBar.visibility = View.GONE
        tvHint.visibility = View.VISIBLE
        tvHint.text = noMoreHint
    }

    /**
     * The list places this view itself as the footer row.
     */
    override fun getFootView(): View = this
}
