package com.fenratix.circleback.contactListing.drawer

/**
 * interface to handle click on settings of a group
 */
interface SettingsClicker {
    /**
     * on settings clicked
     */
    fun onSettingsClicked(groupId: String)
}
