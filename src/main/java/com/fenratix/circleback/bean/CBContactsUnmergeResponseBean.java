/*
 * Result of an unmerge: contacts stays null until it is set, and isPreview marks a preview.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBContactsUnmergeResponseBean implements Serializable {

	public ArrayList<CBUnmergedContactBean> contacts;
	public boolean isPreview;

}
