package com.mibelix.xideguo.bean

/**
 * 自定义分类排序类型Bean
 */
data class SortSortBean(var select: Boolean = false, val text:String)
