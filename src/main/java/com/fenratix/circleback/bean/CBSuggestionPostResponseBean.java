/*
 * Pairs a suggestion identifier with the contact returned alongside it.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBSuggestionPostResponseBean implements Serializable{
    public String suggestionId;
    public CBContactBean contact;
}
