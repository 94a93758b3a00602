package com.fenratix.circleback.contactListing.groups.creation

/**
 * Interface for handle listing contacts fetched
 */
interface OnContactsFetched {
    /**
     * Used when all the listing contacts are fetching
     */
    fun onSuccess()

    /**
     * Used when all the listing contacts are failed to fetch
     */
    fun onFailed()
}
