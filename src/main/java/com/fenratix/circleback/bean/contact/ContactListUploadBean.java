/*
 * Wraps contacts in a list that starts empty, so contacts can be added without a null check.
 */
package com.fenratix.circleback.bean.contact;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactListUploadBean implements Serializable {

	public ArrayList<CBContactBean> contact = new ArrayList<CBContactBean>();

}
