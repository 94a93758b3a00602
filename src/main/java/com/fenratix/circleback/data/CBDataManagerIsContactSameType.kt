/*
 * Captures the concrete HashSet<String> type rather than an interface through Gson's TypeToken.
 */
package com.fenratix.circleback.data

import com.google.gson.reflect.TypeToken

class CBDataManagerIsContactSameType
    : TypeToken<HashSet<String>>()
