package com.fenratix.circleback.nabUpload

import com.fenratix.circleback.bean.contact.CBContactBean

/**
 * Interface used to get response from android contact parsing.
 */
interface ParseContactListener {
    fun onParseProcess(total: Int, count: Int)
    fun onDiagnoseProcess(total: Int, count: Int)
    /**
     * Both the list and its entries may be null.
     */
    fun onParseCompleted(contacts: List<CBContactBean?>?)
    fun onUploadCompleted(count: Int)
}
