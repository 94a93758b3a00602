/*
 * Wraps one job record and renders itself as Gson JSON with HTML escaping turned off, including
 * the nested job fields.
 */
package com.fenratix.circleback.bean;

import com.google.gson.GsonBuilder;

import java.io.Serializable;

public class CBJobBean implements Serializable  {

	public CBJobSubBean job;
	
	@Override
	public String toString() {
	    GsonBuilder gsonBuilder = new GsonBuilder();
	    gsonBuilder.disableHtmlEscaping();
        return gsonBuilder.create().toJson(this);
	}
}
