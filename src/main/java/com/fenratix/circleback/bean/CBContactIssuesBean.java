/*
 * Carries counts that summarise contacts and their problems; the summary object is created
 * eagerly, so reading a counter never meets a null, and every counter defaults to zero.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBContactIssuesBean implements Serializable {
    public CBIssueSummaryBean issueSummary = new CBIssueSummaryBean();

    public static class CBIssueSummaryBean implements Serializable {
        public int totalContacts;
        public int totalConsolidatedContacts;
        public int totalAddedBySystem;
        public int totalUpdatedBySystem;
        public int totalContactsWithProblems;
        public int totalSuggestedDupes;
        public int totalMissingEmailAndPhone;
        public int totalMissingCompanyAndFirstAndLastName;
    }
}
