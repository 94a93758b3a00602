/*
 * Gson TypeToken capturing Set<String>, with the subclass's generic superclass recording the type
 * argument.
 */
package com.fenratix.circleback.data

import com.google.gson.reflect.TypeToken

class CBDataManagerIgnoredMissingContactType
    : TypeToken<Set<String>>()
