/*
 * Describes one stored contact image: its ids, type, access URL, creation time and size, all kept
 * as strings.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBContactImageBean implements Serializable {
	
	public String contactImageId;
	public String typeOfImage;
	public String contactId;
	public String accessUrl;
	public String createdOn;
	public String imageSize;
	public String userId;

}
