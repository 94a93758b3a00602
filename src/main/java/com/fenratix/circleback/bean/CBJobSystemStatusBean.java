package com.fenratix.circleback.bean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

/**
 * The CBJobSystemStatusBean holds information regarding the server and it's current status
 *
 *
 */
public class CBJobSystemStatusBean implements Serializable{

	/*
	 * The system will quit uploads (i.e. to AWS) if this is true
	 */
	public Boolean isImageUploadDisabled;
	
	/*
	 * The system will quit uploads (i.e. to AWS) if this is true
	 */
	public Boolean isNABUploadDisabled;
	/**
	 * This is boxed like the fields above, so it can be null as well as true or false.
	 */
	public Boolean isNABIncrementalUploadDisabled;

	/**
	 * Gson with HTML escaping disabled writes characters such as < > & literally.
	 */
	@Override
	public String toString() {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		return gson.toJson(this);
	}
}
