/*
 * Flattens a sorted map into a "key=value&" string or into a HashMap of stringified values.
 */
package com.mibelix.xideguo.base

import java.util.HashMap
import java.util.TreeMap

object TreeMapUtil {
    fun getSign(map: TreeMap<String, Any>): String {
        var sign = ""

        // Keys come out in ascending order, so {b=2, a=1} gives "a=1&b=2&" with the trailing
        // ampersand kept, and an empty map gives an empty string.
        map.keys
                .asSequence()
                .map { key ->
                    return@map "$key=${map[key]}&"
                }
                .forEach { s ->
                    sign += s
                }

        return sign
    }

    fun getParams(map: TreeMap<String, Any>): HashMap<String, String?> {
        val params: HashMap<String, String?> = HashMap()

        map.keys.forEach { key ->
            params[key] = "${map[key]}"
        }

        return params
    }
}
