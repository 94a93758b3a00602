/*
 * Request body that pairs an empty suggestion contact with a mode string, which defaults to
 * "CompleteWithBlockedInfo".
 */
package com.fenratix.circleback.bean;

import com.fenratix.circleback.bean.contact.CBContactBean;

import java.io.Serializable;

public class CBContactBeanUpdates implements Serializable {

	public CBContactBean suggestionContact = new CBContactBean();
	public String mode = "CompleteWithBlockedInfo" ;
	
}
