/*
 * Holds the same fields as ProductBean except status, and is Serializable; Java serialization of
 * it also requires every PhotoBean in photo to be serializable.
 */
package com.mibelix.xideguo.bean

import java.io.Serializable

data class RefBean(
    val description: String,
    val enable: Boolean,
    val id: Int,
    val in_time: Long,
    val name: String,
    val normal_price: Int,
    val on_sale: Boolean,
    val photo: List<PhotoBean>,
    val price: Int,
    val sale_num: Int,
    val sale_price: Int,
    val small_pic: String,
    val tax_classification: String,
    val weight: Int
) : Serializable
