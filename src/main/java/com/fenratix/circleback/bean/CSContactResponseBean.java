package com.fenratix.circleback.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds information regarding the result of uploading contacts
 * 
 *
 */
public class CSContactResponseBean implements Serializable{
	
	/*
	 * List of items and their statuses
	 */
	public List<CSSyncStagingDeleteStatusBean> syncStagingStatusList =  new ArrayList<CSSyncStagingDeleteStatusBean>();
	
	/**
	 * jobId has no default and stays null until assigned. The status list starts empty.
	 */
	public String jobId;

}
