package com.fenratix.circleback.ocr

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Used to scan a photo into the application.  If the photo has any
 * recognizable (OCR) text, parse it into the personal data of the card.
 */

object CardScanner
{
    fun scan(context: Context, bitmap: Bitmap, scanner : Scanner) {

        // Both callbacks run in a coroutine on Dispatchers.Main, so onStart and onComplete may
        // update UI directly.
        CoroutineScope(Dispatchers.Main).launch {

            // notify the caller that the task is starting
            scanner.onStart()

            // kick off the scan task
            val resultsData = async(Dispatchers.Default) {
                // async runs on Dispatchers.Default; recognition and parsing all happen
                // inside the ImageProcessor constructor.
                ImageProcessor(context, bitmap).resultData
            }.await()

            // return the result back to the caller
            scanner.onComplete(resultsData)
        }
    }
}
