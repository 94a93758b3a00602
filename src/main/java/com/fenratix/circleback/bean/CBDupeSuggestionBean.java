/*
 * A duplicate suggestion group: its id, an ignored flag that starts false, and contact ids in a
 * list that starts empty.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBDupeSuggestionBean implements Serializable {

	public boolean isIgnored = false;
	public String dupeSuggestionGroupId = "";
	public ArrayList<String> contactList = new ArrayList<String>();
}
