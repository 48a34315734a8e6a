/*
 * Callback whose onSuccess receives a string and may throw JSONException.
 */
package com.mibelix.xideguo.base

import org.json.JSONException

interface CallbackListener {

    @Throws(JSONException::class)
    fun onSuccess(data: String)
}
