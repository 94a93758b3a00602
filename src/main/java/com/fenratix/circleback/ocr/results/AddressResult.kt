package com.fenratix.circleback.ocr.results

/**
 * One postal address. Every part is the text as printed on the card, except country, which is the
 * full country name when the card only gave a code ("USA") or a state to infer it from. Parts
 * that were not found stay empty.
 */
class AddressResult(
    // street line(s), e.g. "123 Main St, Suite 200"
    var addressLine: String = "",
    var city: String = "",
    // state or province, as printed ("IL", "Ontario")
    var state: String = "",
    var zipCode: String = "",
    var country: String = "",
    // country code as printed on the card ("USA", "UK"); empty when the country was not written
    // as a code
    var locationCode: String = "")
{
    /************************************************************************
    - FUNCTION:    hasLocality

    - PURPOSE:     True when the address has anything beyond the street
                   line: a city, state, zip code or country.
     *************************************************************************/
    fun hasLocality(): Boolean =
        city.isNotEmpty() || state.isNotEmpty() || zipCode.isNotEmpty() || country.isNotEmpty()
}
