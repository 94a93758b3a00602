/*
 * Details of a job: revision, context, upload status, download counts, block count, contacts to
 * delete, a hash flag and upload info. toString produces Gson JSON without HTML escaping.
 */
package com.fenratix.circleback.bean;

import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;

public class CBJobDetailsBean implements Serializable {

	/**
	 * Numbers and flags are boxed, so a missing value stays null instead of turning into 0 or
	 * false.
	 */
	public Integer revision;
	public String contextType;
	public String contactUploadStatus;
	public Long downloadedOn;
	public Integer totalDownloadedContacts;
	public Integer totalPossibleDuplicates;
	public Integer totalBlocks;


	/**
	 * Starts empty, unlike uploadInfo, which stays null until it is set.
	 */
	public ArrayList<CBNabDeletedContactBean> contactsToDelete = new ArrayList<CBNabDeletedContactBean>();

	public Boolean providerUsesHash;

	public CBJobUploadInfoBean uploadInfo;

	@Override
	public String toString() {
	    GsonBuilder gsonBuilder = new GsonBuilder();
	    gsonBuilder.disableHtmlEscaping();
        return gsonBuilder.create().toJson(this);
	}
}
