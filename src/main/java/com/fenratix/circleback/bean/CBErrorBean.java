/*
 * One error entry with a code, a message and a field name, all strings.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBErrorBean implements Serializable {

	public String ErrorCode;
	public String Message;
	public String FieldName;
}
