package com.fenratix.circleback.bean.contact;

import java.io.Serializable;

/**
 * The CBContactResponseBean is the bean returned by the server when
 * requesting a single contact from the server
 * 
 *
 */
public class CBContactResponseBean implements Serializable {
	
	/*
	 * The contact returned from the server
	 */
	public CBContactBean contact;
}
