/*
 * Holds the user's own contacts in a list that starts empty.
 */
package com.fenratix.circleback.bean;

import com.fenratix.circleback.bean.contact.CBContactBean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBGetMyContactsBean implements Serializable {
	
	public ArrayList<CBContactBean> myContacts = new ArrayList<CBContactBean>();
	
	/**
	 * True only when the list has at least one entry; the list must be non-null.
	 */
	public boolean isMyContactAvailable(){
		
		return (myContacts.size()>0);
	}

}
