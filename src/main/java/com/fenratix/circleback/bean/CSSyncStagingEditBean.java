/*
 * Pairs a contact with a batch id; both start null.
 */
package com.fenratix.circleback.bean;

import com.fenratix.circleback.bean.contact.CBContactBean;

public class CSSyncStagingEditBean {
	public CBContactBean contact;
	public String batchId;

}
