/*
 * One contact in a duplicate set; every string field starts as an empty string rather than null,
 * and id defaults to 0.
 */
package com.fenratix.circleback.bean;

public class CBDupeContactBean {
	
	public String cbId = "";
	public String name = "";
	public String photoURI = "";
	public String photoID = "";
	public String initials = "";
	public String organization = "";
	public String title = "";
	public String firstName = "";
	public String lastName = "";
	public int id;

}
