package com.fenratix.circleback.contactListing.groups.creation

/**
 * Failures pass a message; success and offline updates pass the group id.
 */
interface OnGroupUpdated {
    /**
     * called when group updated failed
     * @param message error message
     */
    fun onFailed(message: String)

    /**
     * called when group updated success
     * @param groupId id of the updated group
     */
    fun onSuccess(groupId: String)

    /**
     * called when group updated offline
     * @param groupId id of the updated group
     */
    fun onOffline(groupId: String)
}
