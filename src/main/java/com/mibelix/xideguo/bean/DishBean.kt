/*
 * Serializable dish record; serializing it also requires the nested RefBean to be Serializable.
 */
package com.mibelix.xideguo.bean

import java.io.Serializable

data class DishBean(
    val id: Int,
    val name: String,
    val num: Int,
    val price: Int,
    val ref: RefBean,
    val weight: Int
):Serializable
