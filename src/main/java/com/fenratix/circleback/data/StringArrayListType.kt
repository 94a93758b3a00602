package com.fenratix.circleback.data

import com.google.common.reflect.TypeToken

import java.util.ArrayList

/**
 * Guava TypeToken that keeps the ArrayList<String> type argument available at runtime despite
 * erasure.
 */
class StringArrayListType : TypeToken<ArrayList<String>>()
