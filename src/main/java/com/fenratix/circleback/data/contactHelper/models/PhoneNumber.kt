/*
 * Holds one phone number: raw value, numeric type, label and optional normalized form.
 */
package com.fenratix.circleback.data.contactHelper.models

data class PhoneNumber(
        var value: String,
        var type: Int,
        var label: String,
        var normalizedNumber: String?
) {
}
