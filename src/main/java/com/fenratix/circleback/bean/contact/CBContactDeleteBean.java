package com.fenratix.circleback.bean.contact;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The CBContactDeleteBean is used when deleting contacts, it holds the ids of
 * all contacts that were requested for deletion from the server. 
 * This is not for deleting contacts synced with CS.
 *
 *
 */
public class CBContactDeleteBean implements Serializable{

	/*
	 * The list of contact ids that are to be deleted.
	 * 
	 * If there are no items to upload then the list should be declared, but have no items
	 */
	public ArrayList<String> contactIds =  new ArrayList<String>();
}
