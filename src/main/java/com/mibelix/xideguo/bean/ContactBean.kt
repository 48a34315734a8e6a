package com.mibelix.xideguo.bean

/**
 * Holds one contact record: email, phone, a type string and an id.
 */
data class ContactBean(
        val email: String,
        val id: Int,
        val phone: String,
        val type: String
)
