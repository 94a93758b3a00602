/*
 * Holds one phone entry on a contact as a value and a type, and defines equality by comparing the
 * type first and then the value.
 */
package com.fenratix.circleback.bean.contact;

import com.fenratix.circleback.util.CBUtil;

import java.io.Serializable;

public class CBPhoneBean implements Serializable {

	public String value;
	public String type;

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		if (!(other instanceof CBPhoneBean)) {
			return false;
		}
		CBPhoneBean phone = (CBPhoneBean) other;
		if (CBUtil.isEmpty(this.type)) {
			if (!CBUtil.isEmpty(phone.type)) {
				return false;
			}
		} else if (!this.type.equals(phone.type)) {
			return false;
		}
		// An empty value matches only another empty value; for example, two phones typed mobile
		// with empty values are equal.
		if (CBUtil.isEmpty(this.value)) {
			return CBUtil.isEmpty(phone.value);
		}
		return this.value.equals(phone.value);
	}
}
