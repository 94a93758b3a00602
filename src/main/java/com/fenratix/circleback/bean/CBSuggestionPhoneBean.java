/*
 * One suggested phone change: current and suggested values, suggested type, operation and message.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBSuggestionPhoneBean implements Serializable {
     public String suggestedValue;
     public String currentValue;
     public String suggestionOperation;
     public String message;
     public String suggestedType;
}
