package com.fenratix.circleback.nabUpload

class Contact {
    var deviceContactId = ""
    var firstName = ""
    var lastName = ""
    var middleName = ""

    /**
     * Lists start empty, so a new contact hashes only its names. They are mutable because the
     * device-contact readers add to them row by row.
     */
    var socialNetworks: MutableList<Bean> = ArrayList()
    var jobs: MutableList<Job> = ArrayList()
    var phones: MutableList<Bean> = ArrayList()
    var emails: MutableList<Bean> = ArrayList()
    var addresses: MutableList<Address> = ArrayList()
}
