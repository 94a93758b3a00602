/*
 * Wraps a list of suggestions; the list starts null.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBSuggestionsBean implements Serializable {
     public ArrayList<CBSuggestionBean> suggestions;

}
