/*
 * Generic response wrapper whose data stays null until set, while state and msg start empty.
 */
package com.mibelix.xideguo.bean

class ResponseBean<T> {
    var data: T? = null
    var state: String = ""
    var msg: String = ""
}
