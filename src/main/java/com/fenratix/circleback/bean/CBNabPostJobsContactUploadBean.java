/*
 * Carries a context type plus an application name and version as plain strings.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBNabPostJobsContactUploadBean implements Serializable {
	public String contextType;
	public String applicationName;
	public String applicationVersion;

}
