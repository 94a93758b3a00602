/*
 * Holds one web address on a contact as a type and a value, and defines equality by comparing the
 * type first and then the value.
 */
package com.fenratix.circleback.bean.contact;

import com.fenratix.circleback.util.CBUtil;

import java.io.Serializable;

public class CBUrlBean implements Serializable {

	public String type;
	public String value;

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		if (!(other instanceof CBUrlBean)) {
			return false;
		}
		CBUrlBean url = (CBUrlBean) other;
		// A type that CBUtil.isEmpty reports as empty matches only another empty type, so equals
		// is called only on a non-empty type.
		if (CBUtil.isEmpty(this.type)) {
			if (!CBUtil.isEmpty(url.type)) {
				return false;
			}
		} else if (!this.type.equals(url.type)) {
			return false;
		}
		if (CBUtil.isEmpty(this.value)) {
			return CBUtil.isEmpty(url.value);
		}
		return this.value.equals(url.value);
	}
}
