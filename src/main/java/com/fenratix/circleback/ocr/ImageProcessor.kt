package com.fenratix.circleback.ocr

import android.content.Context
import android.graphics.Bitmap
import com.fenratix.circleback.ocr.fieldsProcessors.AddressProcessor
import com.fenratix.circleback.ocr.fieldsProcessors.CompanyNameProcessor
import com.fenratix.circleback.ocr.fieldsProcessors.EmailProcessor
import com.fenratix.circleback.ocr.fieldsProcessors.JobTitleProcessor
import com.fenratix.circleback.ocr.fieldsProcessors.NumberProcessor
import com.fenratix.circleback.ocr.fieldsProcessors.PersonNameProcessor
import com.fenratix.circleback.ocr.fieldsProcessors.WebSiteProcessor
import com.fenratix.circleback.ocr.results.OCRResultData
import com.fenratix.circleback.ocr.results.SizeLine
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.Text
import com.google.android.gms.vision.text.TextBlock
import com.google.android.gms.vision.text.TextRecognizer
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

/**
 * All the work happens in init: recognition and every field processor run synchronously, so
 * resultData is complete once the constructor returns.
 */
class ImageProcessor(context: Context, bitmap: Bitmap)
{
    /**
     * Filled by the field processors and then by addIgnoreFields; it stays in the order they run.
     */
    val resultData = OCRResultData()

    /************************************************************************
    - FUNCTION:    init

    - PURPOSE:     Detects the text in the bitmap and runs each field
                   processor over the recognized text.
    *************************************************************************/
    init {

        // create a container to hold each recognized text block
        val blockList = ArrayList<TextBlock>()

        // create a container to hold each recognized text line
        var sizeLineList = ArrayList<SizeLine>()

        // kick off the text detection and return the results
        val detector = TextRecognizer.Builder(context).build()
        val isOperational = detector.isOperational

        // If the recognizer is not operational, no blocks are collected and every processor still
        // runs over empty lists, giving an empty result.
        if (isOperational)
        {
            // build a frame using the passed in bitmap.
            val frame = Frame.Builder().setBitmap(bitmap).build()

            // retrieve all the recognized text and save to the container
            val textBlocks = detector.detect(frame)

            // save the text into the container off class
            // objects so that sizes of the text can be determined.
            val size = textBlocks.size()
            for (i in 0 until size)
            {
                // detect returns a SparseArray keyed by block id; valueAt walks by position, so
                // gaps in the keys are skipped.
                val textBlock = textBlocks.valueAt(i)
                blockList.add(textBlock)
            }
        }
        detector.release()

        // iterate over all the blocks of text
        for (textBlock in blockList)
        {
            // iterate over all the lines in the block
            for (line in textBlock.components)
            {
                // create a new sizeline that holds the
                // height of the line of text and its value
                val sizeLine = SizeLine(getLineHeightDiff(line), line.value)
                // Lines from every block share one list, so the descending sort below ranks them
                // card-wide; sortedWith is stable, so equal heights keep reading order.
                sizeLineList.add(sizeLine)
            }
        }

        // sort the list of lines of text from
        // tallest line to smallest line
        sizeLineList = sizeLineList.sortedWith(
            compareByDescending { it.blockHeightDiff }).toCollection(java.util.ArrayList()
        )

        // process all the emails
        EmailProcessor(blockList, resultData, sizeLineList)

        // process the web sites
        WebSiteProcessor(blockList, resultData)

        // process the job title
        JobTitleProcessor(blockList, resultData)

        // process the person name
        PersonNameProcessor(blockList, resultData, sizeLineList)

        // the person name and job titles often get placed on a single
        // line of text even if they look like 2 or 3 lines in a card.
        // Remove job title if its also in the person's name
        correctPersonName(resultData)

        // process the company names
        CompanyNameProcessor(blockList, resultData, sizeLineList)

        // process the numbers
        NumberProcessor(blockList, resultData)

        // process the address
        AddressProcessor(blockList, resultData, context)

        // build the ignores list. this will be used
        // to display field that were found, but not processed
        addIgnoreFields(resultData, sizeLineList)
    }

    /************************************************************************
    - FUNCTION:    correctPersonName

    - PURPOSE:     Removes a job title found in the person name.
     *************************************************************************/
    private fun correctPersonName(data: OCRResultData)
    {
        // save the current job title pattern
        val titleRegex =
            Patterns.JOB_TITLE_ENGLISH +
            Patterns.JOB_TITLE_FRENCH +
            Patterns.JOB_TITLE_ITALIAN

        // build a pattern matcher object using the current patterns
        val jobTitlePattern = Pattern.compile(titleRegex)

        // trim any whitespace
        var personName = data.firstAndLastName.lowercase(Locale.getDefault()).trim()

        // find a job title in the title
        val matcher = jobTitlePattern.matcher(personName)

        // parse the data
        if (matcher.find())
        {
            // remove the title string from the block string
            if (matcher.group().isNotEmpty())
            {
                // replace removes every occurrence of the matched text, not only the matched span,
                // and the name stays lowercased.
                personName = personName.replace(
                    matcher.group(),"")
                    .trim()

                // Written back only when a title was found; otherwise firstAndLastName keeps its
                // original case and spacing.
                data.firstAndLastName = personName
            }
        }
    }

    /************************************************************************
    - FUNCTION:    getLineHeightDiff

    - PURPOSE:     Returns the height of a line of text.
     *************************************************************************/
    private fun getLineHeightDiff(textLine: Text):Int
    {
        // save all the corner points
        val cornerPoints = textLine.cornerPoints

        // only need the first and last corner points
        // to determine the height difference of the text
        val topY = cornerPoints[0]
        // Corner points run clockwise from top-left, so index 3 is bottom-left. Top-left y 120 and
        // bottom-left y 150 give a height of 30; max and min keep it non-negative.
        val bottomY = cornerPoints[3]

        // calculate the largest corner point difference
        return max(bottomY.y, topY.y) - min(bottomY.y, topY.y)
    }

    /************************************************************************
    - FUNCTION:    addIgnoreFields

    - PURPOSE:     This method will examine all the data structures and remove
                   from the sortedList any text that has already been addressed.
                   The remaining fields will be added to the ignores field
                   data structure so that they can be displayed to the user.
     *************************************************************************/
    private fun addIgnoreFields(data: OCRResultData, sortedList: List<SizeLine>)
    {
        // Each line loses every value already placed in a field; what remains becomes an ignore
        // entry, in tallest-first order.
        for (sizeLine in sortedList)
        {
            // Lowercasing both sides lets matches ignore case, so ignore entries are always stored
            // lowercased.
            var blockString = sizeLine.lineValue.lowercase(Locale.getDefault())

            // remove name
            var fullName = data.firstAndLastName.lowercase(Locale.getDefault())
            blockString = blockString.replace(fullName, "").trim()

            // remove the department
            val department = data.department.lowercase(Locale.getDefault())
            blockString = blockString.replace(department, "").trim()
            blockString = blockString.replace(department, "").trim()

            // remove any phone numbers
            for (phoneNumber in data.numbers)
            {
                val number = phoneNumber.number
                // Numbers are matched as stored, without lowercasing, against the lowercased line.
                blockString = blockString.replace(number, "").trim()
            }

            // remove the job title
            for (title in data.jobTitles)
            {
                // Titles are removed one by one, so a line holding two titles loses both.
                blockString = blockString.replace(title.lowercase(Locale.getDefault()), "").trim()
            }

            // remove any web sites
            for (webSite in data.webSites)
            {
                blockString = blockString.replace(
                    webSite.lowercase(Locale.getDefault()), "").trim()
            }

            // remove any emails
            for (email in data.emails)
            {
                blockString = blockString.replace(
                    email.lowercase(Locale.getDefault()), "").trim()
            }

            // remove any companies
            for (company in data.companies)
            {
                blockString = blockString.replace(
                    company.lowercase(Locale.getDefault()),"").trim()
            }

            // remove addresses
            for (address in data.addresses)
            {
                // Each address part is removed separately, so a line holding only a city or zip
                // code still loses that part.
                blockString = blockString.replace(
                    address.addressLine.lowercase(Locale.getDefault()), "").trim()

                blockString = blockString.replace(
                    address.city.lowercase(Locale.getDefault()), "").trim()

                blockString = blockString.replace(
                    address.state.lowercase(Locale.getDefault()), "").trim()

                blockString = blockString.replace(
                    address.zipCode.lowercase(Locale.getDefault()), "").trim()

                blockString = blockString.replace(
                    address.country.lowercase(Locale.getDefault()), "").trim()

                blockString = blockString.replace(
                    address.locationCode.lowercase(Locale.getDefault()), "").trim()
            }

            // Periods are stripped last so leftover punctuation does not count toward length. "ph.
            // 555-1234" minus number "555-1234" leaves "ph." then "ph", which is 2 characters long
            // and is dropped.
            blockString = blockString.replace(".", "").trim()

            // don't display small fields
            if (blockString.length > 2)
            {
                // add the item to the ignore list
                data.ignores.add(blockString)
            }
        }
    }
}
