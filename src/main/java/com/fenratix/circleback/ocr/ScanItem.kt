package com.fenratix.circleback.ocr

/**
 * Pairs one recognized string with the field type it was assigned to.
 */
class ScanItem(val value: String, val type: Type)
{
    /**
     * Phone, email and address kinds are encoded in the constant itself, so each subtype needs its
     * own entry here.
     */
    enum class Type
    {
        // address specific fields
        OCR_CITY,
        OCR_ZIP_CODE,
        OCR_STATE,
        OCR_COUNTRY,
        OCR_COUNTRY_CODE,

        // job title and address type of items
        OCR_JOB_TITLE,
        OCR_ADDRESS_HOME,
        OCR_ADDRESS_OTHER,
        OCR_ADDRESS_WORK,

        // phone type of items
        OCR_FAX,
        OCR_PHONE_CELL,
        OCR_PHONE_OTHER,
        OCR_PHONE_WORK,
        OCR_PHONE_MOBILE,

        // email type of items
        OCR_EMAIL_WORK,
        OCR_EMAIL_OTHER,
        OCR_EMAIL_PERSONAL,

        // company, department, name and URL
        OCR_COMPANY,
        OCR_DEPARTMENT,
        OCR_FIRST_NAME_LAST_NAME,
        OCR_URL,

        // ignored item. item was recognized, but
        // appears to be unparsable. Display the item
        // to the user, but they will need to manually
        // add the data to the contact
        OCR_IGNORE
    }
}
