/*
 * Pairs a contact with its list of contact images; the image list starts null.
 */
package com.fenratix.circleback.bean;

import com.fenratix.circleback.bean.contact.CBContactBean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBUnmergedContactBean implements Serializable {
	public CBContactBean contact;
	public ArrayList<CBContactImageBean> contactImages;
	
}
