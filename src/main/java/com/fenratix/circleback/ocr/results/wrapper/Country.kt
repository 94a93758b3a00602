/*
 * Gson-mapped country with its name, abbreviation and list of states; JSON keys that are missing
 * keep the empty defaults.
 */
package com.fenratix.circleback.ocr.results.wrapper

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class Country (@Expose @SerializedName("name") var name: String = "",
               @Expose @SerializedName("abbreviation") var abbreviation: String = "",
               @Expose @SerializedName("states") var states: ArrayList<State> = ArrayList())
