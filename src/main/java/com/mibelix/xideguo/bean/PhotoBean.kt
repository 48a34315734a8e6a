/*
 * Immutable photo record holding id, time, name, type and url; implements Serializable for Java
 * serialization.
 */
package com.mibelix.xideguo.bean

import java.io.Serializable

data class PhotoBean(
        val id: Int,
        val in_time:Long,
        val name: String,
        val type: String,
        val url: String
) : Serializable
