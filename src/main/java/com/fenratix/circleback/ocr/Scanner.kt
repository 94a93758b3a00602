package com.fenratix.circleback.ocr

import com.fenratix.circleback.ocr.results.OCRResultData

/**
 * Callbacks used by CardScanner.scan: onStart fires before recognition and onComplete after it,
 * both on the main thread, so UI may be touched directly.
 */
interface Scanner
{
    /************************************************************************
    - FUNCTION:    onStart

    - PURPOSE:     This method is called from the scanner prior to scanner
                   starting.  This allows the caller a chance to setup or
                   display anything needed to wait for the scanner to
                   complete.
    *************************************************************************/
    fun onStart()

    /************************************************************************
    - FUNCTION:    onComplete

    - PURPOSE:     This method is called from the scanner to pass the results
                   of the scan back to the calling method.
     *************************************************************************/
    fun onComplete(data: OCRResultData)
}
