/*
 * Marker event with no fields; equality is by instance identity.
 */
package com.mibelix.xideguo.eventbus

class RetrieveEvent
