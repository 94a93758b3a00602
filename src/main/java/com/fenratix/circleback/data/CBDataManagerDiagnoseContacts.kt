package com.fenratix.circleback.data

/**
 * Hands off to the merge manager singleton and keeps no state here.
 */
fun diagnoseContacts() {
    CBDataMergeManager.getInstance().diagnoseContacts()
}
