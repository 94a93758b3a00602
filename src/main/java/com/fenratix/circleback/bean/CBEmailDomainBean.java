/*
 * Describes an email domain, with an isIsp flag and its MX type.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBEmailDomainBean implements Serializable {
	
	public boolean isIsp;
	public String domain;
	public String mxType;

}
