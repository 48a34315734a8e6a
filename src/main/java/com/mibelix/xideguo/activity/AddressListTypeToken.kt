/*
 * Captures List<AddressBean> as a runtime type for Gson's parsing.
 */
package com.mibelix.xideguo.activity

import com.google.gson.reflect.TypeToken
import com.mibelix.xideguo.bean.AddressBean

internal open class AddressListTypeToken : TypeToken<List<AddressBean>>()
