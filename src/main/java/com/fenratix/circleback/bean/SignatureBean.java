/*
 * Holds contact data for one signature: name parts, lists of emails, phones, jobs, addresses, urls
 * and social profiles, plus ids, a context type and dates kept as strings.
 */
package com.fenratix.circleback.bean;

import com.fenratix.circleback.bean.contact.CBAddressBean;
import com.fenratix.circleback.bean.contact.CBContactJobBean;
import com.fenratix.circleback.bean.contact.CBEmailBean;
import com.fenratix.circleback.bean.contact.CBPhoneBean;
import com.fenratix.circleback.bean.contact.CBUrlBean;

import java.io.Serializable;
import java.util.ArrayList;

public class SignatureBean implements Serializable {

	public ArrayList<CBEmailBean> emails;
	public ArrayList<CBPhoneBean> phones;
	/**
	 * Jobs are not stored as CBContactJobBean directly; each is wrapped in a JobValue that pairs
	 * the job with a type string.
	 */
	public ArrayList<JobValue> jobs;
	public ArrayList<CBAddressBean> addresses;
	public String prefix;
	public String externalPrincipalId;
	public String firstName;
	public String lastName;
	public String middleName;
	public String fullName;
	public String signatureId;
	public String contextType;
	public String receivedDate;
	public String suffix;
	public String createdOn;
	public String updatedOn;
	public ArrayList<CBUrlBean> urls;
	public ArrayList<CBSocialProfileBean> socialProfiles;
	public String nickname;

	/**
	 * Nests the job under value, with its type held beside it rather than inside the job bean.
	 */
	public static class JobValue implements Serializable {
		public CBContactJobBean value;

		public String type;
	}

	/**
	 * Fills all six list fields with empty lists, so callers can add items without a null check;
	 * every string field stays null.
	 */
	public SignatureBean() {
		emails = new ArrayList<CBEmailBean>();
		phones = new ArrayList<CBPhoneBean>();
		jobs = new ArrayList<JobValue>();
		addresses = new ArrayList<CBAddressBean>();
		urls = new ArrayList<CBUrlBean>();
		socialProfiles = new ArrayList<CBSocialProfileBean>();
	}

}
