/*
 * Represents one contact as a serializable record of merge and duplicate flags, identifiers, name
 * parts and timestamps, plus lists of emails, phones, jobs, addresses, social profiles, URLs, IMs,
 * notes and external sources.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBContactBean implements Serializable {
    public String contactId;
    public boolean isConsolidated;
    public boolean isDuplicateInSource;
    public boolean isUnmergeable;
    public boolean isManuallyMerged;
    public String syncStagingId;
    public String suggestionId;
    public String userId;
    public String prefix;
    public String firstName;
    public String lastName;
    public long createdOn;
    public long updatedOn;
    /**
     * None of these list fields is initialised here, so each stays null until assigned and must be
     * checked before iterating.
     */
    public ArrayList<CBEmailBean> emails;
    public ArrayList<CBPhoneBean> phones;
    public ArrayList<CBContactJobBean> jobs;
    public ArrayList<CBAddressBean> addresses;
    public ArrayList<CBSocialProfileBean> socialProfiles;
    public ArrayList<CBUrlBean> urls;
    public ArrayList<CBImBean> ims;
    public CBProfileBean profile;
    public ArrayList<CBNoteBean> notes;
    public ArrayList<CBExternalSourceBean> externalSources;
    public ArrayList<CBExternalModifiedDateBean> externalModifiedDates;

    public static class CBExternalModifiedDateBean implements Serializable {
        public String type;
        public long value;
        public boolean starred;
        public ArrayList<String> sourceContexts;
    }
}
