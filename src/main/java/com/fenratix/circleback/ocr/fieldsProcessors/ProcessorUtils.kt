package com.fenratix.circleback.ocr.fieldsProcessors

import com.google.android.gms.vision.text.TextBlock

/**
 * Small helpers shared by the field processors. They work on plain strings so the parsing rules
 * do not depend on the recogniser's classes.
 */

// Free mail and social hosts: their domain says nothing about the company.
internal val WEBMAIL_DOMAINS = setOf(
    "gmail", "googlemail", "yahoo", "ymail", "hotmail", "outlook", "live", "msn", "aol",
    "icloud", "me", "mac", "gmx", "yandex", "zoho", "mail", "inbox", "protonmail", "libero",
    "orange", "free", "wanadoo", "laposte", "sfr", "virgilio", "tiscali", "alice", "comcast",
    "verizon", "att", "sbcglobal", "facebook", "twitter", "linkedin", "instagram")

// Second-level labels that sit between a name and a country code ("acme.co.uk").
private val SECOND_LEVEL_LABELS = setOf("co", "com", "org", "net", "ac", "gov", "edu")

/************************************************************************
- FUNCTION:    toLines

- PURPOSE:     Returns the text of every line of every block, trimmed,
               keeping the blocks apart and in the recogniser's order.
 *************************************************************************/
internal fun List<TextBlock>.toLines(): List<List<String>> = this.map { block ->
    block.components.map { (it.value ?: "").trim() }.filter { it.isNotEmpty() }
}

/************************************************************************
- FUNCTION:    lettersOnly

- PURPOSE:     Lowercases the string and keeps only its letters, so
               "Acme-Consulting Ltd." becomes "acmeconsultingltd".
 *************************************************************************/
internal fun String.lettersOnly(): String = this.lowercase().filter { it.isLetter() }

/************************************************************************
- FUNCTION:    trimSeparators

- PURPOSE:     Trims whitespace and the punctuation that separates fields
               on a card (",", "|", "-", "•", ":", ...) from both ends.
 *************************************************************************/
internal fun String.trimSeparators(): String =
    this.trim { it.isWhitespace() || it in ",;|-–—•·/:" }

/************************************************************************
- FUNCTION:    domainLabel

- PURPOSE:     Returns the name part of a host, lowercased and reduced to
               letters: "www.acme-consulting.co.uk" gives
               "acmeconsulting". Free mail hosts give an empty string.
 *************************************************************************/
internal fun domainLabel(host: String): String
{
    val labels = host.lowercase()
        .removePrefix("http://").removePrefix("https://")
        .substringBefore("/")
        .split(".")
        .filter { it.isNotEmpty() && !it.startsWith("www") }
        .toMutableList()

    // drop the top level domain, and "co" / "com" before a country code
    if (labels.size > 1) labels.removeAt(labels.size - 1)
    if (labels.size > 1 && labels.last() in SECOND_LEVEL_LABELS) labels.removeAt(labels.size - 1)

    val label = labels.lastOrNull() ?: return ""
    return if (label in WEBMAIL_DOMAINS) "" else label.lettersOnly()
}

/************************************************************************
- FUNCTION:    outsideMatches

- PURPOSE:     Returns the longest piece of the line that lies outside
               every match of the regex, trimmed of separators. It is
               always a substring of the line, so callers can later find
               it in the original text. "John Smith, CEO" with a title
               regex gives "John Smith".
 *************************************************************************/
internal fun String.outsideMatches(regex: Regex): String
{
    val pieces = ArrayList<String>()
    var start = 0
    for (match in regex.findAll(this))
    {
        pieces.add(this.substring(start, match.range.first))
        start = match.range.last + 1
    }
    pieces.add(this.substring(start))

    return pieces.map { it.trimSeparators() }.maxByOrNull { it.count { c -> c.isLetter() } } ?: ""
}
