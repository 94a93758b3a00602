/*
 * Runtime Set<String> type for Gson, kept by extending TypeToken so erasure does not drop it.
 */
package com.fenratix.circleback.data

import com.google.gson.reflect.TypeToken

class CBDataManagerIsContactIgnoredType
    : TypeToken<Set<String>>()
