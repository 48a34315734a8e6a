package com.mibelix.xideguo.util

import android.content.Context
import android.text.InputFilter
import android.text.Spanned
import android.widget.Toast

/**
 * Keeps the text to max characters; input past that is cut off and the user is told.
 */
class MyLengthFilter(private val max: Int, private val context: Context) : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // Room left once the replaced range is taken out: with max 16, 10 chars kept and 8 pasted,
        // keep is 6.
        val keep = max - (dest.length - (dend - dstart))
        if (keep >= end - start) {
            return null
        }
        Toast.makeText(context, String.format("最多输入%d个字", max), Toast.LENGTH_SHORT).show()
        // With no room left the input is dropped entirely.
        return if (keep <= 0) "" else source.subSequence(start, start + keep)
    }
}
