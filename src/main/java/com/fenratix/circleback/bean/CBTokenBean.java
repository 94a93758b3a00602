package com.fenratix.circleback.bean;

import java.io.Serializable;

/**
 * The CBTokenBean holds information related to a token
 *
 *
 */
public class CBTokenBean implements Serializable{

	/*
	 * The value of the token, this is what should be sent to server calls using the 
	 * TOKEN=value
	 */
	public String value;
	
	/*
	 * The date the token was created in unix time (milliseconds since this GNT time (i.e. 1.1.1970)
	 */
	public String createdOn;
	
	/*
	 * The date to expire this token in unix time (milliseconds since this GNT time (i.e. 1.1.1970)
	 */
	public String expiresOn;
	
}
