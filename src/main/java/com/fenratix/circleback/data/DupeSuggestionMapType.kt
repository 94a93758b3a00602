package com.fenratix.circleback.data

import com.fenratix.circleback.bean.CBDupeSuggestionBean
import com.google.gson.reflect.TypeToken

/**
 * Gson type token so JSON deserializes into a map from string keys to dupe suggestions.
 */
class DupeSuggestionMapType : TypeToken<Map<String, CBDupeSuggestionBean>>()
