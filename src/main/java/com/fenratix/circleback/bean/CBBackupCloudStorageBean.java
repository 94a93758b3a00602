/*
 * Pairs a backup with an int progress value.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;

public class CBBackupCloudStorageBean implements Serializable {

	public CBBackupBean backupBean;
	public int progress;
}
