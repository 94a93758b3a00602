package com.fenratix.circleback.bean;

import com.fenratix.circleback.bean.contact.CBContactBean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBNabPutJobsContactUploadBean implements Serializable {

	public CBUploadDataBean uploadData;
	
	
	/**
	 * Upload data is created up front so callers can fill it in without a null check.
	 */
	public CBNabPutJobsContactUploadBean(){
		uploadData = new CBUploadDataBean();
	}

	public static class CBUploadDataBean implements Serializable {
		public Boolean isComplete;
		public Integer blockNumber;
		public Boolean isIncremental;
		public String jobId;
		public String contextType;
		
		/*
		 * Supply null or empty list if nothing is to be uploaded
		 */
		public ArrayList<CBContactBean> contacts;
		
		/*
		 * Supply null or empty list if nothing is to be uploaded
		 */
		public ArrayList<CBNabDeletedContactBean> deletedContacts;
		
		/**
		 * Both lists start empty. An empty list means nothing of that kind is uploaded.
		 */
		public CBUploadDataBean(){
			contacts = new ArrayList<CBContactBean>();
			deletedContacts = new ArrayList<CBNabDeletedContactBean>();
		}
	}
}
