/*
 * Pairs an auth user id with that user's external principals; the list starts empty.
 */
package com.fenratix.circleback.bean;

import java.util.ArrayList;
import java.util.List;

public class CBExternalPrincipalsOauthBean {
	public String authUserId;
	public List<CBExternalPrincipal> externalPrincipals = new ArrayList<CBExternalPrincipal>();

}
