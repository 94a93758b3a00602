/*
 * Success flag for one sync staging id, listed in CSContactResponseBean.
 */
package com.fenratix.circleback.bean;

public class CSSyncStagingDeleteStatusBean {
	public String syncStagingId;
	public Boolean success;

}
