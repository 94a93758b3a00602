/*
 * Preserves List<String> as a runtime Type through a Gson TypeToken subclass.
 */
package com.fenratix.circleback.data

import com.google.gson.reflect.TypeToken

class CBDataManagerGetSignatureIdsType
    : TypeToken<List<String>>()
