package com.fenratix.circleback.ocr.fieldsProcessors

import com.fenratix.circleback.ocr.Patterns
import com.fenratix.circleback.ocr.isContainsAtTheRate
import com.fenratix.circleback.ocr.results.OCRResultData
import com.google.android.gms.vision.text.TextBlock
import java.util.Locale

/**
 * Finds web addresses ("www.acme.com", "acme.io/team", "https://acme.com") and stores them
 * lowercased in data.webSites, in reading order. Email addresses are taken out of a line first,
 * so the domain of "john@acme.com" is not read as a site.
 */
class WebSiteProcessor(blockList: ArrayList<TextBlock>, data: OCRResultData)
{
    private val webSiteRegex = Patterns.WEB_SITE.toRegex(RegexOption.IGNORE_CASE)
    private val emailRegex = Patterns.EMAIL.toRegex(RegexOption.IGNORE_CASE)

    /************************************************************************
    - FUNCTION:    init

    - PURPOSE:     Scans every line for web addresses.
     *************************************************************************/
    init {

        for (line in blockList.toLines().flatten())
        {
            // blank out emails so their domains are not taken as sites
            val text = if (line.isContainsAtTheRate()) line.replace(emailRegex, " ") else line

            for (match in webSiteRegex.findAll(text))
            {
                val webSite = match.value.lowercase(Locale.getDefault()).trimEnd('.', ',', ':', ')')

                if (webSite.isNotEmpty() && !data.webSites.contains(webSite))
                {
                    data.webSites.add(webSite)
                }
            }
        }
    }
}
