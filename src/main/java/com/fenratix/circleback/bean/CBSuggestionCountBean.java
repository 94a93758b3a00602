/*
 * A suggestion count together with its response status and query scope.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBSuggestionCountBean implements Serializable {
	public int count;
	public CBResponseStatusBean ResponseStatus;
	public String siqQueryScope;
}
