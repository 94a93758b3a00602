package com.fenratix.circleback.ocr.results

/**
 * Everything the field processors found on one card. ImageProcessor fills it in the order the
 * processors run; CBCardCaptureActivity copies it into a contact. Strings hold the text as it was
 * recognised (trimmed), so ImageProcessor can strip them from the lines that end up in ignores.
 */
class OCRResultData
{
    // person name as "First [Middle] Last"; empty when no line looked like a name
    var firstAndLastName: String = ""

    // department line, e.g. "Marketing Department"; empty when none was found
    var department: String = ""

    // phone numbers with the kind read from their label
    val numbers: MutableList<NumberType> = ArrayList()

    // job titles, in reading order
    val jobTitles: MutableList<String> = ArrayList()

    // web sites, lowercased, in reading order
    val webSites: MutableList<String> = ArrayList()

    // emails, lowercased, in reading order (the first is treated as the work email)
    val emails: MutableList<String> = ArrayList()

    // company names (at most one is picked per card)
    val companies: MutableList<String> = ArrayList()

    // postal addresses, one per address found
    val addresses: MutableList<AddressResult> = ArrayList()

    // recognised text that no processor used, lowercased
    val ignores: MutableList<String> = ArrayList()
}
