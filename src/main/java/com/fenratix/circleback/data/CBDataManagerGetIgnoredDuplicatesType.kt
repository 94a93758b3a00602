/*
 * Gson TypeToken for Map<String, CBDupeSuggestionBean>, whose generic arguments survive erasure
 * through the subclass declaration.
 */
package com.fenratix.circleback.data

import com.fenratix.circleback.bean.CBDupeSuggestionBean
import com.google.gson.reflect.TypeToken

class CBDataManagerGetIgnoredDuplicatesType
    : TypeToken<Map<String, CBDupeSuggestionBean>>()
