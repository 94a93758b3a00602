/*
 * Mutable value and type pair, with both strings empty by default.
 */
package com.fenratix.circleback.nabUpload

class Bean{
    var value: String = ""
    var type: String = ""
}
