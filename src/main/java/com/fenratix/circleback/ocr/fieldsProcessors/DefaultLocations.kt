package com.fenratix.circleback.ocr.fieldsProcessors

import com.fenratix.circleback.ocr.results.wrapper.Country
import com.fenratix.circleback.ocr.results.wrapper.LocationWrapper
import com.fenratix.circleback.ocr.results.wrapper.State

/**
 * Location data used by AddressProcessor when the app ships no "locations.json" asset: the
 * states and territories of the United States, Canada and Australia, and the countries whose
 * names are most often printed on cards (these need no states).
 */

/************************************************************************
- FUNCTION:    defaultLocations

- PURPOSE:     Builds the built-in location data.
 *************************************************************************/
internal fun defaultLocations(): LocationWrapper = LocationWrapper(arrayListOf(
    country("United States", "US",
        "AL" to "Alabama", "AK" to "Alaska", "AZ" to "Arizona", "AR" to "Arkansas",
        "CA" to "California", "CO" to "Colorado", "CT" to "Connecticut", "DE" to "Delaware",
        "DC" to "District of Columbia", "FL" to "Florida", "GA" to "Georgia", "HI" to "Hawaii",
        "ID" to "Idaho", "IL" to "Illinois", "IN" to "Indiana", "IA" to "Iowa", "KS" to "Kansas",
        "KY" to "Kentucky", "LA" to "Louisiana", "ME" to "Maine", "MD" to "Maryland",
        "MA" to "Massachusetts", "MI" to "Michigan", "MN" to "Minnesota", "MS" to "Mississippi",
        "MO" to "Missouri", "MT" to "Montana", "NE" to "Nebraska", "NV" to "Nevada",
        "NH" to "New Hampshire", "NJ" to "New Jersey", "NM" to "New Mexico", "NY" to "New York",
        "NC" to "North Carolina", "ND" to "North Dakota", "OH" to "Ohio", "OK" to "Oklahoma",
        "OR" to "Oregon", "PA" to "Pennsylvania", "RI" to "Rhode Island",
        "SC" to "South Carolina", "SD" to "South Dakota", "TN" to "Tennessee", "TX" to "Texas",
        "UT" to "Utah", "VT" to "Vermont", "VA" to "Virginia", "WA" to "Washington",
        "WV" to "West Virginia", "WI" to "Wisconsin", "WY" to "Wyoming",
        "PR" to "Puerto Rico", "GU" to "Guam", "VI" to "Virgin Islands",
        "AS" to "American Samoa", "MP" to "Northern Mariana Islands"),
    country("Canada", "CA",
        "AB" to "Alberta", "BC" to "British Columbia", "MB" to "Manitoba",
        "NB" to "New Brunswick", "NL" to "Newfoundland and Labrador", "NS" to "Nova Scotia",
        "NT" to "Northwest Territories", "NU" to "Nunavut", "ON" to "Ontario",
        "PE" to "Prince Edward Island", "QC" to "Quebec", "SK" to "Saskatchewan",
        "YT" to "Yukon"),
    country("Australia", "AU",
        "NSW" to "New South Wales", "VIC" to "Victoria", "QLD" to "Queensland",
        "WA" to "Western Australia", "SA" to "South Australia", "TAS" to "Tasmania",
        "ACT" to "Australian Capital Territory", "NT" to "Northern Territory"),
    country("United Kingdom", "GB"), country("Ireland", "IE"), country("France", "FR"),
    country("Italy", "IT"), country("Germany", "DE"), country("Spain", "ES"),
    country("Portugal", "PT"), country("Switzerland", "CH"), country("Austria", "AT"),
    country("Belgium", "BE"), country("Netherlands", "NL"), country("Luxembourg", "LU"),
    country("Sweden", "SE"), country("Norway", "NO"), country("Denmark", "DK"),
    country("Finland", "FI"), country("Poland", "PL"), country("Greece", "GR"),
    country("Mexico", "MX"), country("Brazil", "BR"), country("Argentina", "AR"),
    country("India", "IN"), country("China", "CN"), country("Japan", "JP"),
    country("Singapore", "SG"), country("Hong Kong", "HK"),
    country("United Arab Emirates", "AE"), country("Israel", "IL"),
    country("South Africa", "ZA"), country("New Zealand", "NZ")))

/************************************************************************
- FUNCTION:    country

- PURPOSE:     Builds a Country from its name, code and (code, name) state
               pairs.
 *************************************************************************/
private fun country(name: String, abbreviation: String, vararg states: Pair<String, String>) =
    Country(name, abbreviation, states.mapTo(ArrayList()) { State(it.second, it.first) })
