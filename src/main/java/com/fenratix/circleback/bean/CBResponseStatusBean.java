/*
 * Holds an error code, message, stack trace and error list; CBSuggestionCountBean embeds it as
 * ResponseStatus.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBResponseStatusBean  implements Serializable{
	public String ErrorCode;
	public String Message;
	public String StackTrace;
	public ArrayList<CBErrorBean> Errors;
}
