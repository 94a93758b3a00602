/*
 * One suggestion for a contact, grouping suggested email, phone and job changes with a rank, ids
 * and a creation time.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBSuggestionBean implements Serializable {
     /**
      * These lists have no initializer and stay null until they are assigned.
      */
     public ArrayList<CBSuggestionEmailBean> emails;
     public ArrayList<CBSuggestionPhoneBean> phones;
     public ArrayList<CBSuggestionJobBean> jobInfos;
     public float rank;
     public String createdOn;
     public String suggestionId;
     public String entityId;
     public String contactId;

     
}
