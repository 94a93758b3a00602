/*
 * A typed value together with the source contexts it came from; the context list starts empty.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBIgnoredFieldBean implements Serializable {

	public String type;
	public String value;
	public ArrayList<String> sourceContexts = new ArrayList<String>();

}
