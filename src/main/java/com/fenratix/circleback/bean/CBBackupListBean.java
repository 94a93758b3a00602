/*
 * Holds a list of backup storage records that starts empty.
 */
package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBBackupListBean implements Serializable {
	
	public ArrayList<CBBackupBean.Storage> storageList = new ArrayList<CBBackupBean.Storage>();

}
