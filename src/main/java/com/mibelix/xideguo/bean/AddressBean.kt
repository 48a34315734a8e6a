/*
 * Holds one address record: its text, coordinates, delivery fee, distance and business-hour
 * bounds.
 */
package com.mibelix.xideguo.bean

data class AddressBean(
        val address: String,
        val business_hour_end: Int,
        val business_hour_start: Int,
        val delivery_fee: Int,
        val distance: Int,
        val id: Int,
        val lat: Double,
        val lng: Double
)
