/*
 * Holds one user's account record as read-only values; as a data class, two instances are equal
 * only when every field, including the nested photo and address list, matches.
 */
package com.mibelix.xideguo.bean

data class UserBean(
    val address: List<Any>,
    val complete_orders: Int,
    val deny_time: Int,
    val enable: Boolean,
    val has_facebook: Boolean,
    val has_wx: Boolean,
    val id: Int,
    val in_time: Long,
    val last_login_time: Int,
    val last_order_time: Int,
    val loginType: String,
    val nick: String,
    val photo: PhotoBean,
    val score_num: Int,
    val score_sum: Int,
    val total_amount: Int
)
