/*
 * Names one contact group by id, name and type.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBGroupBean implements Serializable {
	
	public String id;
	public String name;
	public String type;

}
