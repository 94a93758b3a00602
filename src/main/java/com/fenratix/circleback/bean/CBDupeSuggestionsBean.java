/*
 * Wraps a list of duplicate suggestions; the list is null until assigned.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBDupeSuggestionsBean implements Serializable {
    public ArrayList<CBDupeSuggestionBean> dupeSuggestions;
}
