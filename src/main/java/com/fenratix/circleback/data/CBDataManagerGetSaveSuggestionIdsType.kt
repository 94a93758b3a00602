/*
 * Named TypeToken subclass that gives Gson the full List<String> type at runtime.
 */
package com.fenratix.circleback.data

import com.google.gson.reflect.TypeToken

class CBDataManagerGetSaveSuggestionIdsType
    : TypeToken<List<String>>()
