/*
 * Wraps a single contact that is created empty, so its fields can be filled in directly.
 */
package com.fenratix.circleback.bean.contact;

import java.io.Serializable;

public class ContactUploadBean implements Serializable {

	public CBContactBean contact = new CBContactBean();
}
