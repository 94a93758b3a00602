/*
 * Captures Map<String, CBDupeSuggestionBean> at runtime through Gson's TypeToken, which erasure
 * would otherwise lose.
 */
package com.fenratix.circleback.data

import com.fenratix.circleback.bean.CBDupeSuggestionBean
import com.google.gson.reflect.TypeToken

class CBDataManagerGetDuplicatesType
    : TypeToken<Map<String, CBDupeSuggestionBean>>()
