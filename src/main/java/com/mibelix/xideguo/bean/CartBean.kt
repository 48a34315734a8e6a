/*
 * Holds one Serializable cart line whose num and isCheck can change in place, with isCheck
 * starting false.
 */
package com.mibelix.xideguo.bean

import java.io.Serializable

data class CartBean(
        val id: Int,
        val name: String,
        var num: Int,
        val price: Int,
        val ref: RefBean,
        val weight: Int,
        var isCheck: Boolean = false
) : Serializable
