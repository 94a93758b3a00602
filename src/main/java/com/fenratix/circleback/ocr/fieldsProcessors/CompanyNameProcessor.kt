package com.fenratix.circleback.ocr.fieldsProcessors

import com.fenratix.circleback.ocr.Patterns
import com.fenratix.circleback.ocr.getCountryForState
import com.fenratix.circleback.ocr.isValidCompany
import com.fenratix.circleback.ocr.results.OCRResultData
import com.fenratix.circleback.ocr.results.SizeLine
import com.google.android.gms.vision.text.TextBlock
import java.util.Locale
import kotlin.math.max

/**
 * Picks the company name and stores it in data.companies (one name per card). Candidates are the
 * lines that pass isValidCompany and are not the person's name, a job title, the department, a
 * label or a "City, ST" line. Each is scored:
 *  - +10 for a legal form or company word (Inc, LLC, GmbH, S.r.l., Group, ...);
 *  - +8 when it spells the domain of a non-webmail email or of a web site;
 *  - up to 5 for the height of its text.
 * The best line with a legal form or a domain match wins; failing that, the best of the three
 * tallest candidates outside the contact-details blocks (a logo is often the largest text).
 */
class CompanyNameProcessor(blockList: ArrayList<TextBlock>, data: OCRResultData,
                           sizeLineList: ArrayList<SizeLine>)
{
    private val titleRegex = Patterns.JOB_TITLE.toRegex(RegexOption.IGNORE_CASE)
    private val companyRegex = Patterns.COMPANY_SUFFIX.toRegex(RegexOption.IGNORE_CASE)
    private val streetFirstRegex = Patterns.STREET_FIRST.toRegex(RegexOption.IGNORE_CASE)
    private val cityStateRegex = """,\s*[A-Z]{2}\.?$""".toRegex()

    /************************************************************************
    - FUNCTION:    init

    - PURPOSE:     Scores the candidate lines and keeps the best one.
     *************************************************************************/
    init {

        val maxHeight = max(1, sizeLineList.maxOfOrNull { it.blockHeightDiff } ?: 1)
        val name = data.firstAndLastName.lowercase(Locale.getDefault()).trim()

        // company names spelled by the email and web domains
        val domainLabels = (data.emails.map { it.substringAfter("@") } + data.webSites)
            .map { domainLabel(it) }.filter { it.length >= 3 }.distinct()

        // lines of the blocks that hold contact details (numbers, emails, streets): a city
        // name there looks like a company name, so such lines need a strong signal
        val contactLines = blockList.toLines()
            .filter { block -> block.any { isContactDetail(it) } }
            .flatten().toSet()

        var bestStrong: Pair<String, Int>? = null
        var bestWeak: Pair<String, Int>? = null
        var weakRank = 0

        for (sizeLine in sizeLineList)
        {
            val line = sizeLine.lineValue.trim()
            val company = extractCompany(line, name, data) ?: continue

            var score = sizeLine.blockHeightDiff * 5 / maxHeight
            var strong = false

            // "Acme Inc.", "Rossi S.r.l.", "Smith & Partners"
            if (companyRegex.containsMatchIn(company))
            {
                score += 10
                strong = true
            }

            // "Acme Consulting" for john@acme-consulting.com
            val letters = company.lettersOnly()
            if (letters.length >= 3 &&
                domainLabels.any { it.contains(letters) || letters.contains(it) })
            {
                score += 8
                strong = true
            }

            if (strong)
            {
                if (bestStrong == null || score > bestStrong.second) bestStrong = company to score
            }
            else if (weakRank < 3 && line !in contactLines)
            {
                // only the three tallest plain candidates may stand in
                weakRank++
                if (bestWeak == null || score > bestWeak.second) bestWeak = company to score
            }
        }

        val company = (bestStrong ?: bestWeak)?.first
        if (company != null)
        {
            data.companies.add(company)
        }
    }

    /************************************************************************
    - FUNCTION:    extractCompany

    - PURPOSE:     Returns the company name a line can hold, or null. A
                   title on the line is left out ("CEO, Acme Inc." gives
                   "Acme Inc."), unless the line carries a legal form, as
                   title words also make company names ("Principal Group").
     *************************************************************************/
    private fun extractCompany(line: String, name: String, data: OCRResultData): String?
    {
        val lower = line.lowercase(Locale.getDefault())

        // the person's name, and the lines it came from
        if (name.length >= 3 && (lower.contains(name) || name.contains(lower))) return null

        // the department line
        if (data.department.isNotEmpty() && line.equals(data.department, ignoreCase = true))
            return null

        val company = if (companyRegex.containsMatchIn(line)) line.trimSeparators()
                      else line.outsideMatches(titleRegex)

        // digits, "@", "www", ":" or domain endings, or too short
        if (!company.isValidCompany()) return null

        // a job title on its own
        if (data.jobTitles.any { it.equals(company, ignoreCase = true) }) return null

        // labels such as "Mobile" or "Fax"
        if (company.lowercase(Locale.getDefault()) in LABELS) return null

        // "Springfield, IL", a state, or a street such as "Rue de la Paix"
        if (cityStateRegex.containsMatchIn(company) || company.getCountryForState().isNotEmpty() ||
            streetFirstRegex.containsMatchIn(company))
        {
            return null
        }

        // long taglines are not names
        if (company.split("""\s+""".toRegex()).size > 6) return null

        return company
    }

    /************************************************************************
    - FUNCTION:    isContactDetail

    - PURPOSE:     True for lines holding an email, a web site or at least
                   five digits (phone numbers, zip codes, street numbers).
     *************************************************************************/
    private fun isContactDetail(line: String): Boolean =
        line.contains("@") || line.contains("www", ignoreCase = true) ||
        line.count { it.isDigit() } >= 5

    companion object
    {
        private val LABELS = setOf(
            "tel", "tél", "phone", "telephone", "téléphone", "telefono", "fax", "mobile", "cell",
            "cellulare", "portable", "email", "e-mail", "web", "website", "office", "direct",
            "main", "bureau", "ufficio", "address", "adresse", "indirizzo")
    }
}
