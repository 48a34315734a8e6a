/*
 * Immutable event holding one source string; equal sources compare equal.
 */
package com.mibelix.xideguo.eventbus

data class LoginEvent(val source: String)
