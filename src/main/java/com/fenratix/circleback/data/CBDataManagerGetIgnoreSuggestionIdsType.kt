/*
 * Gson TypeToken capturing List<String>; create an instance and pass its getType() to Gson calls.
 */
package com.fenratix.circleback.data

import com.google.gson.reflect.TypeToken

class CBDataManagerGetIgnoreSuggestionIdsType
    : TypeToken<List<String>>()
