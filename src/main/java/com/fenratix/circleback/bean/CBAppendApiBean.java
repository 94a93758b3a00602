/*
 * Wraps one contact whose company carries an operation plus raw and resolved values. toString
 * renders the whole tree as Gson JSON without HTML escaping, so characters such as < and & stay
 * literal.
 */
package com.fenratix.circleback.bean;

import com.google.gson.GsonBuilder;

import java.io.Serializable;

public class CBAppendApiBean implements Serializable {

	public Contact contact;

	@Override
	public String toString() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.disableHtmlEscaping();
		return gsonBuilder.create().toJson(this);
	}

	public class Company implements Serializable {
		public String operation;
		public String rawValue;
		public String resolvedValue;
	}

	public static class Contact implements Serializable {
		public Company company;
	}
}
