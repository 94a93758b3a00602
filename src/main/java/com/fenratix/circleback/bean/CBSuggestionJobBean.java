/*
 * One suggested job change, with current and suggested values kept separately for company and
 * title, plus the operation, message and type.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBSuggestionJobBean implements Serializable {
     public String suggestionOperation;
     public String message;
     public String companySuggestedValue;
     public String companyCurrentValue;
     public String titleSuggestedValue;
     public String titleCurrentValue;
     public String type;
}
