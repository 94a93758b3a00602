package com.fenratix.circleback.ocr.fieldsProcessors

import com.fenratix.circleback.ocr.Patterns
import com.fenratix.circleback.ocr.isContainsAtTheRate
import com.fenratix.circleback.ocr.isContainsWWW
import com.fenratix.circleback.ocr.results.OCRResultData
import com.google.android.gms.vision.text.TextBlock

/**
 * Finds job titles in English, French and Italian (Patterns.JOB_TITLE_*) and stores each in
 * data.jobTitles as printed, in reading order. Only the title part of a line is kept, so a line
 * such as "John Smith, Sales Manager" gives "Sales Manager"; titles joined on one line ("Founder
 * & CEO") are kept together. The first line naming a department is stored in data.department.
 */
class JobTitleProcessor(blockList: ArrayList<TextBlock>, data: OCRResultData)
{
    private val titleRegex = Patterns.JOB_TITLE.toRegex(RegexOption.IGNORE_CASE)
    private val connectorRegex = Patterns.JOB_TITLE_CONNECTOR.toRegex(RegexOption.IGNORE_CASE)
    private val departmentRegex = Patterns.DEPARTMENT.toRegex(RegexOption.IGNORE_CASE)
    private val companyRegex = Patterns.COMPANY_SUFFIX.toRegex(RegexOption.IGNORE_CASE)

    /************************************************************************
    - FUNCTION:    init

    - PURPOSE:     Examines each line. Lines holding an email or web
                   address, and company names ("Acme Partners LLC"), are
                   skipped because their words can look like titles.
     *************************************************************************/
    init {

        for (line in blockList.toLines().flatten())
        {
            // contact details never hold the title
            if (line.isContainsAtTheRate() || line.isContainsWWW()) continue

            // a department line, e.g. "Marketing Department"
            if (data.department.isEmpty() && departmentRegex.containsMatchIn(line))
            {
                data.department = line.trimSeparators()
            }

            // a company name such as "Principal Partners Inc." is not a title
            if (companyRegex.containsMatchIn(line)) continue

            for (title in findTitles(line))
            {
                if (data.jobTitles.none { it.equals(title, ignoreCase = true) })
                {
                    data.jobTitles.add(title)
                }
            }
        }
    }

    /************************************************************************
    - FUNCTION:    findTitles

    - PURPOSE:     Returns the titles on one line. Matches separated only by
                   a connector ("&", "and", "/", ",", ...) form one title.
     *************************************************************************/
    private fun findTitles(line: String): List<String>
    {
        val titles = ArrayList<String>()
        val matches = titleRegex.findAll(line).toList()

        var i = 0
        while (i < matches.size)
        {
            val start = matches[i].range.first
            var end = matches[i].range.last + 1

            // join the following titles while only a connector lies between them
            while (i + 1 < matches.size &&
                connectorRegex.matches(line.substring(end, matches[i + 1].range.first)))
            {
                i++
                end = matches[i].range.last + 1
            }

            val title = line.substring(start, end).trimSeparators()
            if (title.length >= 2)
            {
                titles.add(title)
            }
            i++
        }
        return titles
    }
}
