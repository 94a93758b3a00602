/*
 * Carries a contact's birth date as separate integer year, month and day fields.
 */
package com.fenratix.circleback.bean.contact;

import java.io.Serializable;

public class CBProfileBean implements Serializable {

	public int birthYear;
	public int birthMonth;
	public int birthDay;
}
