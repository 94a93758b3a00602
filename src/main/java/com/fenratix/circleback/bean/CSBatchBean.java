package com.fenratix.circleback.bean;

/**
 * Unlike most beans in this package, this class does not implement Serializable.
 */
public class CSBatchBean {

	/*
	 * Contact Storage uses batches for syncing information from phones.
	 * This batch id will be the last batch that was used to successfully sync
	 * data with the server, and should be what is sent in the next call to get batches
	 * from the server.
	 */
	public String batchId;

}
