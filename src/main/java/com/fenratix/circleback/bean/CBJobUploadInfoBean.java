package com.fenratix.circleback.bean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The CBJobUploadInfoBean holds all the information needed to upload images to aws
 * 
 *
 */
public class CBJobUploadInfoBean implements Serializable{
	
	/*
	 * This is the Key supplied by AWS for uploading an image
	 */
	public String awsKey;
	
	/*
	 * This is the AWS secret to use when uploading to aws
	 */
	public String awsSecret;
	
	/*
	 * This is the AWS bucket name to use when uploading content
	 */
	public String awsBucket;
	
	/*
	 * The server returns a filename for each image sent to be uploaded.
	 * 0 index will be the name of the first image sent etc.
	 */
	public List<Object> fileNames = new ArrayList<Object>();

	/**
	 * Serialized with Gson without HTML escaping, so < > & appear literally.
	 */
	@Override
	public String toString() {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		return gson.toJson(this);
	}
	
	
	
}
