package com.fenratix.circleback.bean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

/**
 * The CBLoginBean holds information related to a login
 *
 *
 */
public class CBLoginBean implements Serializable{

	/*
	 * The token that was returned from the server after logging in
	 */
	public CBTokenBean token;
	
	
	
	
	/**
	 * Serialized with Gson without HTML escaping, so < > & stay literal.
	 */
	@Override
	public String toString() {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		return gson.toJson(this);
	}
	
}
