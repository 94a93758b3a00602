package com.fenratix.circleback.ocr.results

/**
 * One recognised line of text and its height in pixels. ImageProcessor sorts these tallest
 * first, so processors can prefer the most prominent text (names and company names are usually
 * printed larger than the rest of the card).
 */
class SizeLine(val blockHeightDiff: Int, val lineValue: String)
