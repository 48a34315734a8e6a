/*
 * Formats grams as approximate text, switching to kilograms from 1000 upward, so 1500 gives
 * 约1.5kg.
 */
package com.mibelix.xideguo.util

import java.text.NumberFormat

class WeightUtil {

    companion object {

        fun format(weight: Int): String {
            val numberFormat = NumberFormat.getInstance()
            return if (weight >= 1000) String.format("约%skg", numberFormat.format(weight / 1000f)) else String.format("约%dg", weight)
        }
    }
}
