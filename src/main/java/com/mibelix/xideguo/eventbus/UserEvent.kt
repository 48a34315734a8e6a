/*
 * Carries nickname and avatar strings; MineFragment treats an empty one as unchanged.
 */
package com.mibelix.xideguo.eventbus

data class UserEvent(val nickname: String, val avatar: String)
