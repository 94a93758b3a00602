/*
 * A List<String> token for Gson, whose type argument is kept in the subclass's superclass
 * signature.
 */
package com.fenratix.circleback.data

import com.google.gson.reflect.TypeToken

class CBDataManagerGetIgnoreSignatureIdsType
    : TypeToken<List<String>>()
