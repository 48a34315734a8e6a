/*
 * Holds one place record as immutable fields, with data-class equality, hashCode and copy;
 * implementing Serializable lets it pass through Java object serialization.
 */
package com.mibelix.xideguo.bean

import java.io.Serializable

data class PlaceBean(
    val address: String,
    val business_hour_end: Int,
    val business_hour_start: Int,
    val del_flag: Boolean,
    val delivery_fee: Int,
    val enable: Boolean,
    val id: Int,
    val in_time: Long,
    val last_login_ip: String,
    val login_name: String,
    val order_sum: Int,
    val real_name: String,
    val send_time: Int,
    val total_amount: Int
) : Serializable
