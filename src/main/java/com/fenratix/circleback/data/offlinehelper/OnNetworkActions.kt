/*
 * Callback for CBCrudManager actions: server success, offline local save, or error.
 */
package com.fenratix.circleback.data.offlinehelper

import com.fenratix.circleback.bean.contact.CBContactBean

interface OnNetworkActions {
    fun online(contact:CBContactBean?)
    fun offline()
    fun onError(error:String?)
}
