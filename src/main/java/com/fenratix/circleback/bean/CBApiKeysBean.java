/*
 * Holds a list of API client key entries, each with scopes, a context type, a client key and a
 * client secret. toString renders the bean as JSON through Gson with HTML escaping turned off.
 */
package com.fenratix.circleback.bean;

import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.List;

public class CBApiKeysBean implements Serializable {

	public List<Item> items = null;

	@Override
	public String toString() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.disableHtmlEscaping();
		return gsonBuilder.create().toJson(this);
	}

	public class Item implements Serializable {
		public List<String> scopes = null;
		public String contextType;
		public String clientKey;
		public String clientSecret;
	}

}
