/*
 * Root Gson object whose "countries" array parses into Country entries, each carrying its own
 * states.
 */
package com.fenratix.circleback.ocr.results.wrapper

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class LocationWrapper (@Expose @SerializedName("countries") var countries: ArrayList<Country> = ArrayList())
