package com.fenratix.circleback.data

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for deserializing a JSON array of string ids.
 */
class DeleteIdListType : TypeToken<List<String>>()
