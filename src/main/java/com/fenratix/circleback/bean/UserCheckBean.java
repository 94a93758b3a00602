/*
 * Two flags: whether a user exists and whether that user is migrated.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class UserCheckBean implements Serializable {

	public boolean userExist;
	
	public boolean isMigrated;
	
}
