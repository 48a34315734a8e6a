/*
 * Holds one billing record with pay way, status, price, version and timestamps, and is
 * Serializable.
 */
package com.mibelix.xideguo.bean

import java.io.Serializable

data class BillingBean(
        val id: Int,
        val in_time: Long,
        val payWay: String,
        val pay_time: Long,
        val price: Int,
        val status: String,
        val version: Int
) : Serializable
