package com.fenratix.circleback.ocr.results

import com.fenratix.circleback.ocr.ScanItem

/**
 * One phone number as printed on the card (lowercased, so an extension reads "ext. 12") and its
 * kind: OCR_PHONE_WORK, OCR_PHONE_MOBILE, OCR_PHONE_CELL, OCR_FAX or OCR_PHONE_OTHER when the
 * number had no label that could be read.
 */
class NumberType(val number: String, val type: ScanItem.Type)
