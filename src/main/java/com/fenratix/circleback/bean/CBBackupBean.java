/*
 * Carries the storage metadata of one backup, which the download and upload tasks read.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBBackupBean implements Serializable{
	public Storage storage;
	
	public static class Storage implements Serializable {
		public String application;
		public boolean automated;
		public String cloudStorageId;
		public int count;
		public long createdOn;
		public String storageType;
		public boolean successfullyStored;
		public String title;
		/**
		 * Sets how many blocks the download loop requests and is the divisor in the upload
		 * progress value.
		 */
		public int totalBlocks;
		public int totalContactImages;
		public int totalNumberOfContacts;
		public int totalNumberOfGroups;
		/**
		 * Sizes the download buffer after a cast to int.
		 */
		public long totalStorageSize;
		public long updatedOn;
		public int version;
	}

}
