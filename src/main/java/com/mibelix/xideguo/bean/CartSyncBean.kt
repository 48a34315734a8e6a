/*
 * Carries only an id and a num, both read-only.
 */
package com.mibelix.xideguo.bean

data class CartSyncBean(
        val id: Int,
        val num: Int
)
