/*
 * Holds external principals in a list that starts empty.
 */
package com.fenratix.circleback.bean;

import java.util.ArrayList;
import java.util.List;

public class CBExternalPrincipalBean {
	
	public List<CBExternalPrincipal> externalPrincipals = new ArrayList<CBExternalPrincipal>();

}
