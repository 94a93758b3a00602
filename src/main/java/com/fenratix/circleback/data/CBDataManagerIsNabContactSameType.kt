/*
 * Gson TypeToken that carries HashSet<String>, the concrete class, past type erasure.
 */
package com.fenratix.circleback.data

import com.google.gson.reflect.TypeToken

class CBDataManagerIsNabContactSameType
    : TypeToken<HashSet<String>>()
