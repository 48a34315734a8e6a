/*
 * Data class grouping a type string and a file name with a java.io.File.
 */
package com.mibelix.xideguo.bean

import java.io.File

data class FileBean(val type:String, val fileName:String, val file: File)
