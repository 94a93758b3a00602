/*
 * Gson TypeToken for Map<String, CBDupeSuggestionBean>, so keys and values deserialize with their
 * declared types.
 */
package com.fenratix.circleback.data

import com.fenratix.circleback.bean.CBDupeSuggestionBean
import com.google.gson.reflect.TypeToken

class CBDataManagerIgnoreDuplicatesType
    : TypeToken<Map<String, CBDupeSuggestionBean>>()
