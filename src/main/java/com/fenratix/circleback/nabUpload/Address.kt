/*
 * Mutable holder for one postal address; its parts start empty and its type starts as "work".
 */
package com.fenratix.circleback.nabUpload

class Address{
    var street1: String = ""
    var street2: String = ""
    var postalCode: String = ""
    var city: String = ""
    var geographicArea: String = ""
    var country: String = ""
    var type: String = "work"
}
