/*
 * Names one deleted contact for the deletedContacts list of a contact upload.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBNabDeletedContactBean implements Serializable {
	public String contactId;
	public String externalSourceId;

}
