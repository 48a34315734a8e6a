/*
 * Holds one banner record that nests a DishBean and a PhotoBean beside its description, enable
 * flag, type and url.
 */
package com.mibelix.xideguo.bean

data class BannerBean(
        val description: String,
        val dish: DishBean,
        val enable: Boolean,
        val id: Int,
        val in_time: Long,
        val orders: Int,
        val photo: PhotoBean,
        val type: String,
        val url: String
)
