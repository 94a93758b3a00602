/*
 * Five constants naming item kinds; Serializable lets them pass through Java serialization.
 */
package com.fenratix.circleback.contactListing.drawer

import java.io.Serializable

enum class ItemType: Serializable {
    MY_CONTACTS,
    GROUP,
    SCANNED_CARDS,
    EMAIL_CAPTURES,
    ALL_CONTACTS
}
