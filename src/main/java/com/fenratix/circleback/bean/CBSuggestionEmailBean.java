/*
 * One suggested email change: the current and suggested values, the suggested type, the operation
 * and a message.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBSuggestionEmailBean implements Serializable {
     public String suggestedValue;
     public String suggestionOperation;
     public String message;
     public String currentValue;
     public String suggestedType;
}
