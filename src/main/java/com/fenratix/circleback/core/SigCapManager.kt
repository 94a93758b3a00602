/*
 * Replaces the accounts stored in CBSigCapData with the email-scan principals from a list. Each
 * one is tagged with a status code from the STATUS constants, and then
 * CBSigCapManager.fetchUpdatesFromServer is called.
 */
package com.fenratix.circleback.core

import com.fenratix.circleback.bean.CBExternalPrincipal
import com.fenratix.circleback.data.CBSigCapData
import java.util.Locale

object SigCapManager {
    /*+++++++++++++++++++++++++++ CONSTANT DECLARATIONS +++++++++++++++++++++++++*/
    const val CONTEXT_TYPE_GMAIL = "EmailScanGmail"
    const val CONTEXT_TYPE_MICROSOFT = "EmailScanMicrosoftGraph"
    const val CONTEXT_TYPE_EXCHANGE = "EmailScanExchange"
    const val STATUS_CONNECTED = 1
    const val STATUS_REAUTH = 2
    const val STATUS_REMOVE = 3
    /*+++++++++++++++++++++++++++ SAVING SIGCAP ACCOUNTS +++++++++++++++++++++++++*/
    fun savePrincipals(principals: List<CBExternalPrincipal>) {
        // Stored accounts are cleared first, so principals without "emailscan" in their context
        // type end up absent, as do all accounts when the list is empty.
        CBSigCapData.getInstance().deleteAllAccounts()
        for (principal in principals) {
            if (principal.contextType.lowercase(Locale.getDefault()).contains("emailscan")) {
                val status = when {
                    // Order matters: a pending delete wins over any job status, so a "Completed"
                    // principal marked for deletion gets 3, and unknown statuses get 0.
                    principal.hasPendingDelete -> STATUS_REMOVE
                    "JobFailed_NeedsReoauth" == principal.jobStatus -> STATUS_REAUTH
                    "Completed" == principal.jobStatus || "Running" == principal.jobStatus -> STATUS_CONNECTED
                    else -> 0
                }
                CBSigCapData.getInstance().addAccount(principal, status)
            }
        }
        CBSigCapManager.fetchUpdatesFromServer()
    }

    /*+++++++++++++++++++++++++++ PUBLIC INTERFACES +++++++++++++++++++++++++*/
    interface ResponseListener {
        fun fetched()
        fun error()
    }
}
