/*
 * Holds one product record as immutable fields, including a list of PhotoBean entries; unlike
 * RefBean it has a status field and is not Serializable.
 */
package com.mibelix.xideguo.bean

data class ProductBean(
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
    val status: Int,
    val tax_classification: String,
    val weight: Int
)
