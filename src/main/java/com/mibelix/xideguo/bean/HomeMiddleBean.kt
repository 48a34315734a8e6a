/*
 * Holds an Int picture value alongside a text string, with data-class equality and copy.
 */
package com.mibelix.xideguo.bean

data class HomeMiddleBean(val picture:Int, val text:String)
