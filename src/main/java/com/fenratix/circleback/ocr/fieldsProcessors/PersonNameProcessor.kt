package com.fenratix.circleback.ocr.fieldsProcessors

import com.fenratix.circleback.ocr.Patterns
import com.fenratix.circleback.ocr.getCountryForState
import com.fenratix.circleback.ocr.isContainsDigits
import com.fenratix.circleback.ocr.isValidName
import com.fenratix.circleback.ocr.results.OCRResultData
import com.fenratix.circleback.ocr.results.SizeLine
import com.fenratix.circleback.ocr.toTitleCase
import com.google.android.gms.vision.text.TextBlock
import kotlin.math.max

/**
 * Picks the person's name and stores it in data.firstAndLastName. Every line that can hold a name
 * (2 to 4 capitalised words, no digits, no company or department words) is scored:
 *  - taller text scores higher (up to 10), since names are usually printed large;
 *  - +10 when a word of the name appears in an email's local part ("jsmith@", "john.smith@");
 *  - +5 when the line just above or below it is a job title, +3 when the line itself holds one;
 *  - -5 when its block holds contact details (numbers, emails, sites, street lines);
 *  - -10 when the line spells a company domain ("Acme Corp" for "acmecorp.com").
 * The best line wins. A title, honorific ("Dr.", "Mme", "Dott.") or credential ("PhD", "MBA")
 * on the line is left out, and a name printed in capitals is turned into "John Smith".
 */
class PersonNameProcessor(blockList: ArrayList<TextBlock>, data: OCRResultData,
                          sizeLineList: ArrayList<SizeLine>)
{
    private val titleRegex = Patterns.JOB_TITLE.toRegex(RegexOption.IGNORE_CASE)
    private val companyRegex = Patterns.COMPANY_SUFFIX.toRegex(RegexOption.IGNORE_CASE)
    private val departmentRegex = Patterns.DEPARTMENT.toRegex(RegexOption.IGNORE_CASE)
    private val streetRegex = Patterns.STREET.toRegex(RegexOption.IGNORE_CASE)
    private val honorificRegex = HONORIFIC.toRegex(RegexOption.IGNORE_CASE)
    private val credentialRegex = CREDENTIALS.toRegex()
    private val nameWordRegex = """[\p{L}][\p{L}'’.\-]*""".toRegex()

    /************************************************************************
    - FUNCTION:    init

    - PURPOSE:     Scores each candidate line and keeps the best one.
     *************************************************************************/
    init {

        val blocks = blockList.toLines()
        val lines = blocks.flatten()
        val maxHeight = max(1, sizeLineList.maxOfOrNull { it.blockHeightDiff } ?: 1)

        // local parts of the emails, reduced to letters: "john.smith@" gives "johnsmith"
        val localParts = data.emails.map { it.substringBefore("@").lettersOnly() }
            .filter { it.isNotEmpty() }

        // company names spelled by the email and web domains
        val domainLabels = (data.emails.map { it.substringAfter("@") } + data.webSites)
            .map { domainLabel(it) }.filter { it.length >= 4 }

        var bestName = ""
        var bestScore = Int.MIN_VALUE

        for (sizeLine in sizeLineList)
        {
            val line = sizeLine.lineValue.trim()
            val name = extractName(line)
            if (name.isEmpty()) continue

            var score = sizeLine.blockHeightDiff * 10 / maxHeight

            // the email was built from the name
            if (matchesEmail(name, localParts)) score += 10

            // a title on the same line or next to it
            if (titleRegex.containsMatchIn(line)) score += 3

            // the lines above and below in reading order: the recogniser may put a name and the
            // title under it in different blocks
            val index = lines.indexOf(line)
            val neighbours = listOfNotNull(lines.getOrNull(index - 1), lines.getOrNull(index + 1))
            if (index >= 0 && neighbours.any { titleRegex.containsMatchIn(it) }) score += 5

            val block = blocks.firstOrNull { it.contains(line) }
            if (block != null && block.any { isContactDetail(it) }) score -= 5

            // the line spells the company domain
            val letters = name.lettersOnly()
            if (domainLabels.any { it == letters || it.contains(letters) }) score -= 10

            if (score > bestScore)
            {
                bestScore = score
                bestName = name
            }
        }

        if (bestName.isNotEmpty())
        {
            data.firstAndLastName = formatName(bestName)
        }
    }

    /************************************************************************
    - FUNCTION:    extractName

    - PURPOSE:     Returns the name held by a line, or an empty string when
                   the line cannot be a name. The result is always a piece
                   of the line, so it can be found in the text again.
     *************************************************************************/
    private fun extractName(line: String): String
    {
        // company and department lines are never a name
        if (companyRegex.containsMatchIn(line) || departmentRegex.containsMatchIn(line)) return ""

        // leave out a title: "John Smith, CEO" gives "John Smith"
        var name = line.outsideMatches(titleRegex)

        // leave out "Dr." in front and ", PhD" behind
        name = name.replace(honorificRegex, "").trimSeparators()
        name = name.replace(credentialRegex, "").trimSeparators()

        // no digits, colons, "@" or "www"
        if (!name.isValidName()) return ""

        val words = name.split("""\s+""".toRegex())
        if (words.size !in 2..4) return ""

        for (word in words)
        {
            // letters, apostrophes and hyphens, and a dot only at the end ("J.", not "acme.com")
            if (!nameWordRegex.matches(word) || word.trimEnd('.').contains('.')) return ""

            val lower = word.lowercase()
            if (lower in NON_NAME_WORDS) return ""

            // every word but a particle ("de", "van") starts with a capital
            if (lower !in PARTICLES && !word[0].isUpperCase()) return ""
        }

        // a name has at least four letters, and is not a US state ("New York")
        if (name.count { it.isLetter() } < 4 || name.getCountryForState().isNotEmpty()) return ""

        return name
    }

    /************************************************************************
    - FUNCTION:    matchesEmail

    - PURPOSE:     True when an email local part was made from the name:
                   it contains a word of three or more letters of the name,
                   or is the first initial followed by the last name.
     *************************************************************************/
    private fun matchesEmail(name: String, localParts: List<String>): Boolean
    {
        val words = name.split(" ").map { it.lettersOnly() }.filter { it.isNotEmpty() }
        if (words.isEmpty()) return false

        val initialAndLast = words.first().take(1) + words.last()

        return localParts.any { local ->
            local == initialAndLast || words.any { it.length >= 3 && local.contains(it) }
        }
    }

    /************************************************************************
    - FUNCTION:    isContactDetail

    - PURPOSE:     True for lines that hold a number, an email, a web site or
                   a street, i.e. lines of the contact-details part of a card.
     *************************************************************************/
    private fun isContactDetail(line: String): Boolean =
        line.contains("@") || line.contains("www", ignoreCase = true) ||
        line.count { it.isDigit() } >= 5 ||
        (line.isContainsDigits() && streetRegex.containsMatchIn(line))

    /************************************************************************
    - FUNCTION:    formatName

    - PURPOSE:     Turns a name printed in capitals into "Jean-Pierre Dupont";
                   any other name is kept as printed.
     *************************************************************************/
    private fun formatName(name: String): String
    {
        if (name != name.uppercase()) return name

        return name.lowercase().toTitleCase()
            .split("-").joinToString("-") { part -> part.replaceFirstChar { it.titlecase() } }
    }

    companion object
    {
        // honorifics in front of a name, English, French and Italian
        private const val HONORIFIC =
            """^(?:mr|mrs|ms|miss|dr|prof|mme|mlle|dott\.ssa|dott|ing|avv|arch|geom|rag|sig\.ra|""" +
            """sig)\.?\s+|^m\.\s+"""

        // credentials after a name, written as printed (capitals), so that a surname such as
        // "Ma" is not taken for one
        private const val CREDENTIALS =
            """(?:,\s*|\s+)(?:PhD|Ph\.D\.?|MBA|CPA|MD|M\.D\.|Esq\.?|CFA|PMP|DDS|RN|PE|JD|J\.D\.|""" +
            """LLM|MSc|BSc|CISSP|Jr\.?|Sr\.?)(?:(?:,\s*|\s+)(?:PhD|MBA|CPA|MD|CFA|PMP))*\s*$"""

        // lowercase particles that may stand inside a name
        private val PARTICLES = setOf(
            "de", "da", "di", "del", "della", "du", "des", "la", "le", "van", "von", "der", "den",
            "dos", "das", "do", "bin", "al", "y", "e")

        // words that make a line a tagline, a label or an address rather than a name
        private val NON_NAME_WORDS = setOf(
            "the", "and", "of", "for", "with", "your", "our", "we", "by", "at", "to", "in", "on",
            "real", "estate", "marketing", "sales", "software", "digital", "media", "studio",
            "design", "international", "global", "street", "avenue", "road", "suite", "floor",
            "office", "mobile", "phone", "fax", "email", "e-mail", "web", "website", "tel",
            "cell", "direct", "main", "www", "contact", "business", "card")
    }
}
