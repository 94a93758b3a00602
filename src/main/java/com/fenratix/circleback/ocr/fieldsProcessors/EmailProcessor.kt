package com.fenratix.circleback.ocr.fieldsProcessors

import com.fenratix.circleback.ocr.Patterns
import com.fenratix.circleback.ocr.isContainsAtTheRate
import com.fenratix.circleback.ocr.isEmail
import com.fenratix.circleback.ocr.prepareBlockForEmail
import com.fenratix.circleback.ocr.results.OCRResultData
import com.fenratix.circleback.ocr.results.SizeLine
import com.google.android.gms.vision.text.TextBlock
import java.util.Locale

/**
 * Finds the email addresses on the card and stores them lowercased in data.emails, in reading
 * order, so the first one (the one the caller files as the work email) is the one printed first.
 */
class EmailProcessor(blockList: ArrayList<TextBlock>, data: OCRResultData,
                     sizeLineList: ArrayList<SizeLine>)
{
    private val emailRegex = Patterns.EMAIL.toRegex(RegexOption.IGNORE_CASE)

    // what separates fields that share one line: two spaces, "|", ",", ";" or a bullet
    private val fieldSeparator = """\s{2,}|[|,;•·]""".toRegex()

    /************************************************************************
    - FUNCTION:    init

    - PURPOSE:     Reads every line in reading order and keeps each address
                   it holds. Lines of the whole card (the size-sorted list)
                   that show an "@" but gave no address are tried again
                   with the spaces OCR tends to put around "@" and "."
                   removed.
     *************************************************************************/
    init {

        // first pass: addresses as printed, in reading order
        for (line in blockList.toLines().flatten())
        {
            for (match in emailRegex.findAll(line))
            {
                addEmail(data, match.value)
            }
        }

        // second pass: "john . smith @ acme.com" style lines
        for (sizeLine in sizeLineList)
        {
            val line = sizeLine.lineValue

            // only lines that look like an email but gave none
            if (!line.isEmail() || emailRegex.containsMatchIn(line)) continue

            // take just the field holding "@", so the rest of the line is not glued on
            for (field in line.split(fieldSeparator))
            {
                if (!field.isContainsAtTheRate()) continue

                emailRegex.find(field.prepareBlockForEmail())?.let { addEmail(data, it.value) }
            }
        }
    }

    /************************************************************************
    - FUNCTION:    addEmail

    - PURPOSE:     Adds an address once, lowercased and without a trailing
                   full stop.
     *************************************************************************/
    private fun addEmail(data: OCRResultData, value: String)
    {
        val email = value.lowercase(Locale.getDefault()).trimEnd('.', '-', '_')

        if (email.isNotEmpty() && !data.emails.contains(email))
        {
            data.emails.add(email)
        }
    }
}
