package com.fenratix.circleback.ocr.fieldsProcessors

import android.content.Context
import com.fenratix.circleback.ocr.Patterns
import com.fenratix.circleback.ocr.getCountryForState
import com.fenratix.circleback.ocr.isContainsAtTheRate
import com.fenratix.circleback.ocr.isContainsDigits
import com.fenratix.circleback.ocr.isContainsWWW
import com.fenratix.circleback.ocr.results.AddressResult
import com.fenratix.circleback.ocr.results.OCRResultData
import com.fenratix.circleback.ocr.results.wrapper.Country
import com.fenratix.circleback.ocr.results.wrapper.LocationWrapper
import com.fenratix.circleback.ocr.results.wrapper.State
import com.google.android.gms.vision.text.TextBlock
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.io.IOException
import java.util.Locale

/**
 * Finds postal addresses and stores them in data.addresses, one per block of text (a street line
 * in one block and its "City, ST zip" in the next are joined). Each line is cut into fields at
 * commas, "|", ";" and bullets, and each field is read as:
 *  - a country: a country name, or a code such as "USA" or "UK", from the location data;
 *  - a locality with the zip code last ("Springfield, IL 62704", "Toronto ON M5V 2T6",
 *    "London SW1A 1AA") or first ("75008 Paris", "I-20121 Milano (MI)");
 *  - a street: a number with a street word ("123 Main St", "10 rue de la Paix", "Via Roma 12"),
 *    "Suite 200", or a PO box;
 *  - a state on its own ("Springfield, IL"), when it follows a city;
 *  - a city: a word field just before a state, zip or country.
 * States and countries come from the location data (see loadLocations); the country of a state
 * comes from Utility's getCountryForState or, outside the US, from the location data.
 */
class AddressProcessor(blockList: ArrayList<TextBlock>, data: OCRResultData, context: Context)
{
    private val zipLastRegex = Patterns.LOCALITY_ZIP_LAST.toRegex()
    private val zipFirstRegex = Patterns.LOCALITY_ZIP_FIRST.toRegex()
    private val streetRegex = Patterns.STREET.toRegex(RegexOption.IGNORE_CASE)
    private val streetFirstRegex = Patterns.STREET_FIRST.toRegex(RegexOption.IGNORE_CASE)
    private val poBoxRegex = Patterns.PO_BOX.toRegex(RegexOption.IGNORE_CASE)
    private val fieldSeparator = """[,;|•·]|\s{3,}""".toRegex()
    private val wordsRegex = """^[\p{L}][\p{L} .'’-]*$""".toRegex()
    private val locations = LocationIndex(loadLocations(context))

    // the kind of each field of a block
    private enum class Kind { COUNTRY, LOCALITY, STREET, STATE, WORD, OTHER }

    /************************************************************************
    - FUNCTION:    init

    - PURPOSE:     Parses each block. A street-only address is held back in
                   case the next block carries its locality.
     *************************************************************************/
    init {

        // text other processors already placed is never part of an address
        val taken = (data.emails + data.webSites + data.jobTitles + data.companies +
            listOf(data.firstAndLastName, data.department))
            .filter { it.isNotEmpty() }
            .map { it.lowercase(Locale.getDefault()) }
            .toSet()

        var pending: AddressResult? = null

        // the address the previous block ended with
        var previous: AddressResult? = null

        for (block in blockList.toLines())
        {
            val address = parseBlock(block, data, taken)
            if (address == null)
            {
                // a country printed on its own below the address ("75002 Paris" / "France")
                previous?.let { if (it.country.isEmpty()) setLoneCountry(it, block, data, taken) }
                previous = null
                continue
            }
            previous = address

            val held = pending
            pending = null

            if (held != null && address.addressLine.isEmpty())
            {
                // the street of the previous block and the locality of this one
                address.addressLine = held.addressLine
                data.addresses.add(address)
            }
            else
            {
                held?.let { data.addresses.add(it) }

                if (address.hasLocality()) data.addresses.add(address) else pending = address
            }
        }

        pending?.let { data.addresses.add(it) }
    }

    /************************************************************************
    - FUNCTION:    parseBlock

    - PURPOSE:     Reads the fields of one block into an address. Returns
                   null unless it found a street, a zip code with a city or
                   state, or a city with a state or country.
     *************************************************************************/
    private fun parseBlock(block: List<String>, data: OCRResultData, taken: Set<String>): AddressResult?
    {
        val fields = block.flatMap { line -> line.split(fieldSeparator) }
            .map { it.trimSeparators() }
            .filter { it.isNotEmpty() && !isTaken(it, data, taken) }

        if (fields.isEmpty()) return null

        val address = AddressResult()
        val kinds = Array(fields.size) { Kind.OTHER }
        val streets = ArrayList<String>()

        // "20121 Milano (MI)": the province is not a key into the location data
        var zipFirst = false

        // countries first, as a 4-digit zip code is only trusted next to one
        for ((i, field) in fields.withIndex())
        {
            if (address.country.isEmpty() && setCountry(address, field)) kinds[i] = Kind.COUNTRY
        }

        for ((i, field) in fields.withIndex())
        {
            if (kinds[i] == Kind.COUNTRY) continue

            kinds[i] = when
            {
                address.zipCode.isEmpty() && readZipLast(address, field) -> Kind.LOCALITY
                address.zipCode.isEmpty() && readZipFirst(address, field) ->
                    { zipFirst = true; Kind.LOCALITY }
                isStreet(field) -> { streets.add(field); Kind.STREET }
                address.state.isEmpty() && i > 0 && kinds[i - 1] == Kind.WORD &&
                    findState(field) != null -> { address.state = field; Kind.STATE }
                wordsRegex.matches(field) && field.split(" ").size <= 4 -> Kind.WORD
                else -> Kind.OTHER
            }
        }

        address.addressLine = streets.joinToString(", ")

        // the city is the word field just before the state, zip code or country
        if (address.city.isEmpty())
        {
            for (i in 1 until fields.size)
            {
                if (kinds[i - 1] == Kind.WORD &&
                    (kinds[i] == Kind.STATE || kinds[i] == Kind.LOCALITY || kinds[i] == Kind.COUNTRY))
                {
                    address.city = fields[i - 1]
                    break
                }
            }
        }

        // the country of the state, when the card does not print it
        if (address.country.isEmpty() && address.state.isNotEmpty() && !zipFirst)
        {
            address.country = address.state.getCountryForState()
                .ifEmpty { findState(address.state)?.second?.name.orEmpty() }
        }

        val valid = address.addressLine.isNotEmpty() ||
            (address.zipCode.isNotEmpty() && (address.city.isNotEmpty() || address.state.isNotEmpty())) ||
            (address.city.isNotEmpty() && (address.state.isNotEmpty() || address.country.isNotEmpty()))

        return if (valid) address else null
    }

    /************************************************************************
    - FUNCTION:    setLoneCountry

    - PURPOSE:     Fills the country of an address from a block that holds
                   nothing but a country.
     *************************************************************************/
    private fun setLoneCountry(address: AddressResult, block: List<String>, data: OCRResultData,
                               taken: Set<String>)
    {
        val fields = block.flatMap { line -> line.split(fieldSeparator) }
            .map { it.trimSeparators() }
            .filter { it.isNotEmpty() && !isTaken(it, data, taken) }

        if (fields.size == 1) setCountry(address, fields[0])
    }

    /************************************************************************
    - FUNCTION:    isTaken

    - PURPOSE:     True for fields that are contact details or hold text
                   already used as a name, title, company, email, web site
                   or phone ("Dr. Emily Chen" holds the name "Emily Chen").
     *************************************************************************/
    private fun isTaken(field: String, data: OCRResultData, taken: Set<String>): Boolean
    {
        val lower = field.lowercase(Locale.getDefault())

        return field.isContainsAtTheRate() || field.isContainsWWW() ||
            taken.any { lower.contains(it) } || data.numbers.any { lower.contains(it.number) }
    }

    /************************************************************************
    - FUNCTION:    setCountry

    - PURPOSE:     Fills the country when the field names one. A code
                   ("USA") is kept as the location code and the country
                   gets its full name; a name is kept as printed.
     *************************************************************************/
    private fun setCountry(address: AddressResult, field: String): Boolean
    {
        val country = locations.country(field) ?: return false

        if (LocationIndex.normalize(field).length <= 3)
        {
            address.country = country.name
            address.locationCode = field
        }
        else
        {
            address.country = field
        }
        return true
    }

    /************************************************************************
    - FUNCTION:    readZipLast

    - PURPOSE:     Reads "<city> [<state>] <zip> [<country>]". The text in
                   front of the zip code must be words only; its last one
                   to three words are the state when the location data
                   knows them, the rest is the city.
     *************************************************************************/
    private fun readZipLast(address: AddressResult, field: String): Boolean
    {
        val match = zipLastRegex.find(field) ?: return false
        val prefix = match.groupValues[1].trimSeparators()
        val suffix = match.groupValues[3].trimSeparators()

        // "Tel 555 12345" or "Suite 12345" are not localities
        if (prefix.isContainsDigits() || (prefix.isNotEmpty() && !wordsRegex.matches(prefix)) ||
            streetRegex.containsMatchIn(prefix))
        {
            return false
        }

        // anything after the zip code must be the country
        if (suffix.isNotEmpty())
        {
            if (address.country.isNotEmpty() || !setCountry(address, suffix)) return false
        }

        address.zipCode = match.groupValues[2]

        val words = prefix.split("""\s+""".toRegex()).filter { it.isNotEmpty() }
        for (count in minOf(3, words.size) downTo 1)
        {
            val state = words.takeLast(count).joinToString(" ")
            if (findState(state) != null)
            {
                address.state = state
                address.city = words.dropLast(count).joinToString(" ").trimSeparators()
                return true
            }
        }

        address.city = prefix
        return true
    }

    /************************************************************************
    - FUNCTION:    readZipFirst

    - PURPOSE:     Reads "<zip> <city> [(<province>)]". A 5-digit zip code is
                   enough; a 4-digit one (Switzerland, Belgium, Austria, ...)
                   needs a country in the same block, as it could also be a
                   house number.
     *************************************************************************/
    private fun readZipFirst(address: AddressResult, field: String): Boolean
    {
        val match = zipFirstRegex.find(field) ?: return false
        val zip = match.groupValues[1]
        val city = match.groupValues[2].trimSeparators()

        if (zip.length == 4 && address.country.isEmpty()) return false
        if (city.isEmpty() || streetRegex.containsMatchIn(city)) return false

        address.zipCode = zip
        address.city = city
        if (match.groupValues[3].isNotEmpty()) address.state = match.groupValues[3]
        return true
    }

    /************************************************************************
    - FUNCTION:    isStreet

    - PURPOSE:     True for "123 Main St", "Suite 200", "10 rue de la Paix",
                   "Via Roma" and "PO Box 12".
     *************************************************************************/
    private fun isStreet(field: String): Boolean =
        (field.isContainsDigits() && streetRegex.containsMatchIn(field)) ||
        streetFirstRegex.containsMatchIn(field) || poBoxRegex.containsMatchIn(field)

    /************************************************************************
    - FUNCTION:    findState

    - PURPOSE:     Looks a state up by full name (any case) or by code, which
                   must be printed in capitals so "in" or "me" are not
                   taken for Indiana or Maine.
     *************************************************************************/
    private fun findState(text: String): Pair<State, Country>?
    {
        val found = locations.state(text) ?: return null
        val isCode = text.trimEnd('.').length <= 3
        return if (!isCode || text == text.uppercase()) found else null
    }

    /**
     * Location data indexed by lowercase state name and code, and by country name and alias.
     */
    private class LocationIndex(wrapper: LocationWrapper)
    {
        private val states = HashMap<String, Pair<State, Country>>()
        private val countries = HashMap<String, Country>()

        init {
            for (country in wrapper.countries)
            {
                val countryName: String? = country.name
                if (countryName.isNullOrEmpty()) continue
                countries.putIfAbsent(normalize(countryName), country)

                val countryStates: List<State>? = country.states
                for (state in countryStates.orEmpty())
                {
                    // Gson can leave a field null when the JSON holds null
                    val name: String? = state.name
                    val code: String? = state.abbreviation
                    if (!name.isNullOrEmpty()) states.putIfAbsent(normalize(name), state to country)
                    if (!code.isNullOrEmpty()) states.putIfAbsent(normalize(code), state to country)
                }
            }

            for ((alias, name) in COUNTRY_ALIASES)
            {
                countries[normalize(name)]?.let { countries.putIfAbsent(alias, it) }
            }
        }

        fun state(text: String): Pair<State, Country>? = states[normalize(text)]

        fun country(text: String): Country? = countries[normalize(text)]

        companion object
        {
            // other ways cards print a country, lowercase and without dots
            private val COUNTRY_ALIASES = mapOf(
                "usa" to "United States", "united states of america" to "United States",
                "uk" to "United Kingdom", "great britain" to "United Kingdom",
                "england" to "United Kingdom", "scotland" to "United Kingdom",
                "wales" to "United Kingdom", "italia" to "Italy", "deutschland" to "Germany",
                "españa" to "Spain", "espana" to "Spain", "suisse" to "Switzerland",
                "schweiz" to "Switzerland", "svizzera" to "Switzerland", "belgique" to "Belgium",
                "belgië" to "Belgium", "nederland" to "Netherlands",
                "the netherlands" to "Netherlands", "holland" to "Netherlands",
                "österreich" to "Austria", "uae" to "United Arab Emirates", "méxico" to "Mexico",
                "brasil" to "Brazil", "prc" to "China")

            /************************************************************************
            - FUNCTION:    normalize

            - PURPOSE:     Lowercases, drops dots and joins spaces, so "U.S.A."
                           and "usa" are the same key.
             *************************************************************************/
            fun normalize(text: String): String =
                text.lowercase(Locale.ROOT).replace(".", "").trim().replace("""\s+""".toRegex(), " ")
        }
    }

    companion object
    {
        // optional asset with the location data, in the LocationWrapper JSON shape
        private const val LOCATIONS_ASSET = "locations.json"

        @Volatile
        private var cachedLocations: LocationWrapper? = null

        /************************************************************************
        - FUNCTION:    loadLocations

        - PURPOSE:     Reads the location data from the "locations.json" asset
                       ({"countries":[{"name", "abbreviation", "states":[{"name",
                       "abbreviation"}]}]}) once, and falls back to the built-in
                       data when the asset is missing, unreadable or empty.
         *************************************************************************/
        private fun loadLocations(context: Context): LocationWrapper
        {
            cachedLocations?.let { return it }

            val loaded = try
            {
                context.assets.open(LOCATIONS_ASSET).bufferedReader().use { reader ->
                    GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                        .fromJson(reader, LocationWrapper::class.java)
                }
            }
            catch (e: IOException)
            {
                null
            }
            catch (e: JsonParseException)
            {
                null
            }

            // Gson leaves "countries" null when the JSON has no such key
            val countries: List<Country>? = loaded?.countries
            val locations = if (loaded != null && !countries.isNullOrEmpty()) loaded
                            else defaultLocations()
            cachedLocations = locations
            return locations
        }
    }
}
