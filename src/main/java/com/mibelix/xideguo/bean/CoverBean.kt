/*
 * Serializable cover record; fields typed Any or List<Any> serialize only when their runtime
 * values are themselves Serializable.
 */
package com.mibelix.xideguo.bean

import java.io.Serializable

data class CoverBean(
    val `dish`: List<Any>,
    val height: Any,
    val id: Int,
    val in_time: Long,
    val name: Any,
    val scores: List<Any>,
    val success: Boolean,
    val type: String,
    val url: String,
    val url_prefix: String,
    val user_id: Int,
    val user_type: String,
    val width: Any
) : Serializable
