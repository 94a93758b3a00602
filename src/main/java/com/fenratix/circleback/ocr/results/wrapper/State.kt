/*
 * Gson entry for one state inside a Country's "states" array; absent keys default to empty
 * strings.
 */
package com.fenratix.circleback.ocr.results.wrapper

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class State (@Expose @SerializedName("name") var name: String = "",
             @Expose @SerializedName("abbreviation") var abbreviation: String = "")
