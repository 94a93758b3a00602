package com.fenratix.circleback.nabUpload

class Contact {
    var deviceContactId = ""
    var firstName = ""
    var lastName = ""
    var middleName = ""

    /**
     * Lists start empty, so a new contact hashes only its names.
     */
    var socialNetworks: List<Bean> = ArrayList()
    var jobs: List<Job> = ArrayList()
    var phones: List<Bean> = ArrayList()
    var emails: List<Bean> = ArrayList()
    var addresses: List<Address> = ArrayList()
}
