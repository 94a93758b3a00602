/*
 * Holds one note on a contact as a type and a value, and defines equality by comparing the type
 * first and then the value.
 */
package com.fenratix.circleback.bean.contact;

import com.fenratix.circleback.util.CBUtil;

import java.io.Serializable;

public class CBNoteBean implements Serializable {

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
		if (!(other instanceof CBNoteBean)) {
			return false;
		}
		CBNoteBean note = (CBNoteBean) other;
		// A type that CBUtil.isEmpty reports as empty matches only another empty type, so equals
		// is called only on a non-empty type.
		if (CBUtil.isEmpty(this.type)) {
			if (!CBUtil.isEmpty(note.type)) {
				return false;
			}
		} else if (!this.type.equals(note.type)) {
			return false;
		}
		if (CBUtil.isEmpty(this.value)) {
			return CBUtil.isEmpty(note.value);
		}
		return this.value.equals(note.value);
	}
}
