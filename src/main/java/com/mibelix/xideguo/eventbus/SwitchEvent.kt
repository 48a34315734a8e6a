/*
 * Carries an integer index; being a plain class, equality is by identity.
 */
package com.mibelix.xideguo.eventbus

class SwitchEvent(val index: Int)
