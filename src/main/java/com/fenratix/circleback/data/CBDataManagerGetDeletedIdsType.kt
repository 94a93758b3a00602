/*
 * Gson TypeToken subclass that keeps List<String> past erasure so generic deserialization stays
 * typed.
 */
package com.fenratix.circleback.data

import com.google.gson.reflect.TypeToken

class CBDataManagerGetDeletedIdsType
    : TypeToken<List<String>>()
