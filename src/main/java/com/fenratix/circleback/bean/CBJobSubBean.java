/*
 * One job's ids, status values, timestamps as boxed Longs, and a nested details record.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBJobSubBean implements Serializable {

	public String jobId;
	public String userId;
	public String status;
	public String overallJobStatus;
	public Long startTime;
	public CBJobDetailsBean Details;
	public Long createdOn;
	public Long updatedOn;
}
