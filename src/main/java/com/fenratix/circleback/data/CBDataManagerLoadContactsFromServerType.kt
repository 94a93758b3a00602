/*
 * Uses Guava's TypeToken rather than Gson's to capture ArrayList<String> at runtime.
 */
package com.fenratix.circleback.data

import com.google.common.reflect.TypeToken

class CBDataManagerLoadContactsFromServerType : TypeToken<ArrayList<String>>()
