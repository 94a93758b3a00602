package com.fenratix.circleback.bean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The CBUserProfilesBean holds information related to a user's profile on circleback's server
 * 
 *
 */
public class CBUserProfilesBean implements Serializable{
	
	/*
	 * What is returned typically when obtaining a user's profile
	 */
	public String userTrackingId;
	

	/**
	 * Both list fields start empty rather than null. syncEnabledOn defaults to 0 until set.
	 */
	public List<String> roles = new ArrayList<String>();
	
	/*
	 * Epoch (unix) time of when sync was enabled
	 */
	public long syncEnabledOn;
		
	/**
	 * Gson serializes every public field, including those declared below this method.
	 */
	@Override
	public String toString() {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		return gson.toJson(this);
	}
	public String emailScanSyncMode;
	public List<String> ssoContextTypes= new ArrayList<String>();
	public boolean isSyncEnabled;
	/**
	 * The capital initial differs from isSyncEnabled, so the field names must be used exactly as
	 * declared.
	 */
	public boolean IsSIQEnabled;
	

}
