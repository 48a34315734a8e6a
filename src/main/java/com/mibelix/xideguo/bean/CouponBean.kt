/*
 * Immutable coupon record that implements Serializable; this works only because its nested
 * CoverBean field is Serializable too.
 */
package com.mibelix.xideguo.bean

import java.io.Serializable

data class CouponBean(
    val conditions: Int,
    val cover: CoverBean,
    val description: String,
    val enable: Boolean,
    val end: Long,
    val id: Int,
    val price: Int,
    val start: Long,
    val type: String,
    val useCount: Int
) : Serializable
