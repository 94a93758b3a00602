/*
 * Flags one contact by id; isNew is a boxed Boolean and may be null.
 */
package com.fenratix.circleback.bean;

public class CBContactIssueBean {
	
	public String contactId;
	public Boolean isNew;

}
