/*
 * Wraps a list of contact beans in one serializable field named contact.
 */
package com.fenratix.circleback.bean.contact;

import java.io.Serializable;
import java.util.List;

public class ContactListResponseBean implements Serializable {

	public List<CBContactBean> contact;

}
