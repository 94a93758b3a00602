/*
 * Holds a list of signature id strings that starts empty, so ids can be added directly.
 */
package com.fenratix.circleback.bean.signatures;

import java.io.Serializable;
import java.util.ArrayList;

public class SignatureIdsBean implements Serializable {

	public ArrayList<String> signatureIds = new ArrayList<String>();
}
