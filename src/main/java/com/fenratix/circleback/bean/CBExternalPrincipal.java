/*
 * One external account linked to a user, with ids, a context type, timestamps as strings, a job
 * status, a pending-delete flag and a contact count.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBExternalPrincipal implements Serializable{
	
	public String userId;
	public String externalPrincipalId;
	public String contextType;
	public String oAuthUserId;
	public String createdOn;
	public String updatedOn;
	public String jobStatus;
	public boolean hasPendingDelete;
	public Integer totalContacts;
	
	/**
	 * The four id and type strings start empty; the timestamps, the job status and the boxed
	 * totalContacts stay null.
	 */
	public CBExternalPrincipal() {
		super();
		userId = "";
		externalPrincipalId = "";
		contextType = "";
		oAuthUserId = "";
	}
}
